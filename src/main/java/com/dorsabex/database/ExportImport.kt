/*
 * Packs chosen exams into a password-protected zip, and restores such a zip into the database and
 * the image store. Export makes a temporary directory and, in parallel, writes one JSON file per
 * table and copies each exam's image folder into it, then zips and deletes the directory. Import
 * unzips into a new temporary directory, then upserts every table's rows and copies the image
 * folders back in parallel. If the temporary directory cannot be made, both do nothing.
 */
package com.dorsabex.database

import com.dorsabex.generalmodel.Topic
import com.dorsabex.generalmodel.TopicCategory
import com.dorsabex.generalmodel.unzipFile
import com.dorsabex.generalmodel.zipDirectory
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ExportImport internal constructor(private val database: SeriesDatabase) {
    suspend fun export(
        examsId: Set<Long>,
        outputStream: OutputStream,
        password: String,
    ) = withContext(Dispatchers.IO) {
        val tempFile = createTempFolder()

        val job = launch { exportRows(tempFile, this@ExportImport, examsId) }
        val job2 = launch {
            if (tempFile != null) {
                copyImage(tempFile, examsId)
            }
        }

        // Zipping must wait for both jobs, or the archive could lack some rows or images.
        job.join()
        job2.join()

        if (tempFile != null) {
            zipDirectory(tempFile, outputStream, password)
            tempFile.deleteRecursively()
        }
    }

    suspend fun import(inputStream: InputStream, key: String): Unit = withContext(Dispatchers.IO) {

        val tempFile = createTempFolder()
        tempFile?.let {
            unzipFile(inputStream, it.path, key)
            // Unzipping finishes before either job starts, because both read the extracted files.
            val job = launch { importRows(it, this@ExportImport) }
            val job2 = launch { importImages(it) }
            job.join()
            job2.join()
            it.deleteRecursively()
        }
    }

    /**
     * Copies image/<id> under generalPath to dir/<id> for each exam and skips exams without a
     * folder. An exception stops the remaining copies but is only printed, so export still zips
     * whatever was copied.
     */
    private suspend fun copyImage(dir: File, examsId: Set<Long>) = withContext(Dispatchers.IO) {
        try {
            examsId.forEach {
                val origin = File(generalPath, "image/${it}")
                val destination = File(dir.path, "$it")

                if (origin.exists())
                    origin.copyRecursively(destination, overwrite = true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Returns null when the temp file cannot be turned into a directory
    private fun createTempFolder(): File? {
        val tempFolder = File.createTempFile("temp", "", null)
        // createTempFile reserves a unique name as a plain file. Deleting that file and making a
        // directory at the same path turns it into a folder.
        return if (tempFolder.delete() && tempFolder.mkdirs()) tempFolder
        else null
    }

    private suspend fun categories(topics: Deferred<List<Topic>>): List<TopicCategory> {

        // Looks up the distinct category ids of the awaited topics and takes only the first
        // emission of the DAO's flow.
        return database.getTopicCategoryDao()
            .getByIds(topics.await().map { it.categoryId }.toSet())
            .map {
                it.map { topicCategoryEntity -> topicCategoryEntity.asModel() }
            }.first()
    }

    // Writes the rows of the chosen exams and their topics' categories, a JSON file per table.
    private suspend fun exportRows(dir: File?, exportImport: ExportImport, examsId: Set<Long>) {
        dir ?: return
        val data = exportImport.database
        val exams = data.examinationDao.getByIds(examsId).first()
        val questions = data.questionDao.getByExamIds(examsId).first()
        // Only topics that some question refers to are exported. Questions with a null topicId add
        // nothing.
        val topics = data.topicDao.getByIds(questions.mapNotNull { it.topicId }.toSet()).first()
        val subjectIds = exams.map { it.subjectId }.toSet()
        val questionIds = questions.mapNotNull { it.id }.toSet()
        val instructionIds = questions.mapNotNull { it.instructionId }.toSet()
        dir.write(data.subjectDao, data.subjectDao.getByIds(subjectIds).first())
        dir.write(data.examinationDao, exams)
        dir.write(data.questionDao, questions)
        dir.write(data.optionDao, data.optionDao.getByQuestionIds(questionIds).first())
        dir.write(data.instructionDao, data.instructionDao.getByIds(instructionIds).first())
        dir.write(data.topicDao, topics)
        // The topics are already loaded, so they are wrapped in an already-completed deferred. The
        // category models are turned back into entities for writing.
        val categories = exportImport.categories(CompletableDeferred(topics.map { it.asModel() }))
        dir.write(data.getTopicCategoryDao(), categories.map { TopicCategoryEntity(it.id, it.name) })
    }

    /**
     * Tables are read one after another in the listed order. If a table's JSON file is missing,
     * readText throws and the later tables are not imported.
     */
    private fun importRows(dir: File, exportImport: ExportImport) = with(exportImport.database) {
        listOf(
            subjectDao, examinationDao, questionDao, optionDao, instructionDao, topicDao,
            getTopicCategoryDao(),
        ).forEach { dir.read(it) }
    }

    // Each folder in dir is an exam's image folder.
    private fun importImages(dir: File) = dir.listFiles { file -> file.isDirectory }?.forEach {
        // The folder keeps its exam-id name, and existing files at the destination are
        // overwritten.
        it.copyRecursively(File(generalPath, "image/${it.name}"), overwrite = true)
    }

    /**
     * The file name comes from dao.table, the same name read uses below, so each table's export
     * and import meet at one file.
     */
    private fun <T> File.write(dao: Dao<T>, rows: List<T>) = File(this, "${dao.table}.json")
        .writeText(Json.encodeToString(ListSerializer(dao.serializer), rows))

    private fun <T> File.read(dao: Dao<T>) = Json
        .decodeFromString(ListSerializer(dao.serializer), File(this, "${dao.table}.json").readText())
        .forEach { dao.upsert(it) }

}
