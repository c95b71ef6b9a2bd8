/*
 * Round-trip tests for both export routes. A temp folder is filled with two exams, and exam 1 is
 * exported both to an encrypted database file and to a password zip. Each export is then imported
 * into a fresh empty folder, where the rows must match exam 1 only. koin restarts Koin per folder,
 * so each database and image path follows generalPath.
 */
package com.dorsabex.database

import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * Stopping first allows a restart, and generalPath must be set before start because the series.db
 * singleton reads it when first resolved.
 */
fun koin(folder: File): Koin {
    stopKoin()
    generalPath = folder.apply { mkdirs() }.path
    return startKoin { modules(databaseModule) }.koin
}

// Two exams of one subject; only exam 1 has an instruction, a topic and an image.
fun fill(database: SeriesDatabase) {
    database.subjectDao.upsert(SubjectEntity(1, "Physics"))
    database.getTopicCategoryDao().upsert(TopicCategoryEntity(1, "Mechanics"))
    database.topicDao.upsert(TopicEntity(1, 1, "Motion"))
    database.instructionDao.upsert(InstructionEntity(1, "Pick one."))
    for (id in 1L..2L) {
        // extra is 1 for exam 1 and null for exam 2, so only question 11 links an instruction and
        // a topic.
        val extra = 1L.takeIf { id == 1L }
        database.examinationDao.upsert(ExaminationEntity(id, 1, "Exam $id"))
        database.questionDao.upsert(QuestionEntity(id + 10, id, extra, extra, "Question $id"))
        database.optionDao.upsert(OptionEntity(id, id + 10, "Option $id"))
    }
    // Written beneath generalPath, this is the image the export tests expect to find copied.
    File(generalPath, "image/1/figure.png").apply { parentFile.mkdirs() }.writeText("figure")
}

/**
 * Collects one list from each Dao in this fixed order, which the expected lists in the tests
 * follow.
 */
suspend fun rows(database: SeriesDatabase) = with(database) {
    listOf(
        subjectDao.getAll(), examinationDao.getAll(), questionDao.getAll(), optionDao.getAll(),
        instructionDao.getAll(), topicDao.getAll(), getTopicCategoryDao().getAll(),
    ).flatMap { it.first() }
}

// Exports exam 1 of a filled folder both ways, to out/exams.db and the zip returned, then starts
// Koin on the empty folder fresh.
suspend fun exportExam1(folder: File): Pair<Koin, ByteArray> {
    val koin = koin(folder)
    fill(koin.get())
    koin.get<DatabaseExportImport>().export(setOf(1), "$folder/out", "exams.db", 1, "key")
    val zip = ByteArrayOutputStream()
    koin.get<ExportImport>().export(setOf(1), zip, "password")
    return koin(File(folder, "fresh")) to zip.toByteArray()
}

class ExportImportTest {
    private val folder = createTempDirectory().toFile()
    private val file = File(folder, "out/exams.db")
    private val exam1 = listOf(
        SubjectEntity(1, "Physics"), ExaminationEntity(1, 1, "Exam 1"),
        QuestionEntity(11, 1, 1, 1, "Question 1"), OptionEntity(1, 11, "Option 1"),
        InstructionEntity(1, "Pick one."), TopicEntity(1, 1, "Motion"),
    )

    @AfterTest
    fun stop() = stopKoin()

    @Test
    fun databaseExportImportRoundTrip() = runBlocking {
        val (koin) = exportExam1(folder)
        // The first 15 bytes must not be the plain SQLite header, so the exported file is not a
        // readable database.
        assertNotEquals("SQLite format 3", file.readBytes().decodeToString(0, 15))
        assertTrue(File(folder, "out/image/1/figure.png").exists())
        koin.get<DatabaseExportImport>().import(file.path, "key")
        assertEquals(exam1, rows(koin.get()))
    }

    @Test
    fun exportImportRoundTrip() = runBlocking {
        // Counts names starting with temp in the test folder's parent; an equal count afterwards
        // means the zip import left no new ones behind.
        val temp = { folder.parentFile.list()!!.count { it.startsWith("temp") } }
        val before = temp()
        val (koin, zip) = exportExam1(folder)
        koin.get<ExportImport>().import(zip.inputStream(), "password")
        // Unlike the database-file import, the zip import also brings back the topic category.
        assertEquals(exam1 + TopicCategoryEntity(1, "Mechanics"), rows(koin.get()))
        assertTrue(File(generalPath, "image/1/figure.png").exists())
        assertEquals(before, temp())
    }

    @Test
    fun wrongKeyOrPasswordFailsAndAddsNoRow() = runBlocking {
        val (koin, zip) = exportExam1(folder)
        assertFails { koin.get<DatabaseExportImport>().import(file.path, "wrong") }
        assertFails { koin.get<ExportImport>().import(zip.inputStream(), "wrong") }
        assertEquals(emptyList(), rows(koin.get()))
    }
}
