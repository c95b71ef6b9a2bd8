/*
 * Topic and category values built by the entities' asModel methods.
 */
package com.dorsabex.generalmodel

data class Topic(val id: Long, val categoryId: Long, val name: String)

data class TopicCategory(val id: Long, val name: String)
