/*
 * Serializable row types that Dao stores as JSON, each with an id field that Dao copies into its
 * id column; topic rows convert to generalmodel values through asModel.
 */
package com.dorsabex.database

import com.dorsabex.generalmodel.Topic
import com.dorsabex.generalmodel.TopicCategory
import kotlinx.serialization.Serializable

@Serializable data class SubjectEntity(val id: Long, val name: String)

@Serializable data class ExaminationEntity(val id: Long, val subjectId: Long, val name: String)

/**
 * A null id lets upsert assign one, and a null instructionId or topicId marks a question without
 * them.
 */
@Serializable data class QuestionEntity(
    val id: Long?, val examId: Long, val instructionId: Long?, val topicId: Long?, val text: String,
)

@Serializable data class OptionEntity(val id: Long, val questionId: Long, val text: String)

@Serializable data class InstructionEntity(val id: Long, val text: String)

@Serializable data class TopicEntity(val id: Long, val categoryId: Long, val name: String) {
    fun asModel() = Topic(id, categoryId, name)
}

@Serializable data class TopicCategoryEntity(val id: Long, val name: String) {
    fun asModel() = TopicCategory(id, name)
}
