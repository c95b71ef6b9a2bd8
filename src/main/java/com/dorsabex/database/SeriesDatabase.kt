/*
 * Stores entities in a SQLite file over one JDBC connection, with a table per entity type whose
 * rows hold the id, an optional parent id and the entity as JSON text. SeriesDatabase builds a Dao
 * per type on that connection, and each Dao creates its table if it is missing. upsert serializes
 * rows in, and reads rebuild them from the JSON plus the id column. close ends the connection that
 * every Dao uses.
 */
package com.dorsabex.database

import java.sql.Connection
import java.sql.DriverManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// The SQLite database file at path, a table per row type.
class SeriesDatabase(path: String) {
    private val connection = DriverManager.getConnection("jdbc:sqlite:$path")
    val subjectDao = Dao(connection, "subject", SubjectEntity.serializer())
    val examinationDao = Dao(connection, "examination", ExaminationEntity.serializer())
    /**
     * Questions copy examId, and options copy questionId, into the parent column, which
     * getByExamIds and getByQuestionIds search.
     */
    val questionDao = Dao(connection, "question", QuestionEntity.serializer(), "examId")
    val optionDao = Dao(connection, "option", OptionEntity.serializer(), "questionId")
    val instructionDao = Dao(connection, "instruction", InstructionEntity.serializer())
    val topicDao = Dao(connection, "topic", TopicEntity.serializer())
    private val topicCategoryDao =
        Dao(connection, "topic_category", TopicCategoryEntity.serializer())

    fun getTopicCategoryDao() = topicCategoryDao

    fun close() = connection.close()
}

// Keeps each row as JSON beside its id and the id held in its field named parent.
class Dao<T>(
    private val connection: Connection,
    val table: String,
    val serializer: KSerializer<T>,
    private val parent: String? = null,
) {
    init {
        connection.createStatement().use {
            it.execute("CREATE TABLE IF NOT EXISTS `$table` (id INTEGER PRIMARY KEY, parent INTEGER, data TEXT NOT NULL)")
        }
    }

    fun getAll() = select("")

    /**
     * Binds one placeholder per id, so ids {3, 5} give WHERE id IN (?, ?); the extensions below
     * pass "parent" as the column instead.
     */
    fun getByIds(ids: Set<Long>, column: String = "id") =
        select("WHERE $column IN (${ids.joinToString { "?" }})", ids)

    // A row without an id gets a new one.
    fun upsert(row: T) {
        val data = Json.encodeToJsonElement(serializer, row).jsonObject
        connection.prepareStatement("INSERT OR REPLACE INTO `$table` VALUES (?, ?, ?)").use {
            // A null or absent id binds NULL, and the INTEGER PRIMARY KEY column then gets a fresh
            // rowid, which select later puts back into the entity; an existing id replaces that
            // row.
            it.setObject(1, data["id"]?.jsonPrimitive?.longOrNull)
            it.setObject(2, parent?.let { name -> data[name]?.jsonPrimitive?.longOrNull })
            it.setString(3, data.toString())
            it.executeUpdate()
        }
    }

    /**
     * The query runs only when the flow is collected, once per collection, and emits all matching
     * rows as a single list.
     */
    private fun select(where: String, ids: Set<Long> = emptySet()): Flow<List<T>> = flow {
        val rows = mutableListOf<T>()
        connection.prepareStatement("SELECT id, data FROM `$table` $where").use {
            ids.forEachIndexed { index, id -> it.setLong(index + 1, id) }
            val result = it.executeQuery()
            while (result.next()) {
                val data = Json.parseToJsonElement(result.getString(2)).jsonObject
                // The id column overrides the id stored in the JSON, so a row inserted with a null
                // id reads back with the id it was assigned.
                val id = "id" to JsonPrimitive(result.getLong(1))
                rows += Json.decodeFromJsonElement(serializer, JsonObject(data + id))
            }
        }
        emit(rows)
    }
}

fun Dao<QuestionEntity>.getByExamIds(examIds: Set<Long>) = getByIds(examIds, "parent")

fun Dao<OptionEntity>.getByQuestionIds(questionIds: Set<Long>) = getByIds(questionIds, "parent")
