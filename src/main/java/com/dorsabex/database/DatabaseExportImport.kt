/*
 * Copies chosen exams and all rows they depend on between the main SeriesDatabase and a
 * standalone, key-encoded database file. Export reads subjects, exams, questions, options, topics
 * and instructions from the main database and upserts them into a temporary database opened
 * through Koin with qualifier "tem" at a file path. It then closes that database and encodes the
 * file in place, while copying per-exam image folders and writing a version file. Import decodes
 * such a file, opens it the same way and upserts its rows into the main database.
 */
package com.dorsabex.database

import com.dorsabex.generalmodel.Security
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.qualifier

class DatabaseExportImport(private val database:SeriesDatabase) : KoinComponent {

    suspend fun export(
        examsId: Set<Long>, path: String, name: String, version: Int, key: String
    ) = withContext(Dispatchers.IO) {
        val savePath = File(path)
        if (savePath.exists().not()) {
            savePath.mkdirs()
        }
        // The three launch blocks run as children of withContext, so export returns only after all
        // of them finish.
        launch {
            val pathTem = File(path, name)
            // Deleting first makes the temporary database start empty instead of adding to an
            // earlier export with the same name.
            pathTem.delete()
            // Koin's inject is lazy, so the temporary database is only created when data is first
            // used below.
            val data by inject<SeriesDatabase>(qualifier("tem")) { parametersOf(pathTem.path) }
            // first() takes the current list from each DAO flow; related ids come from the exam
            // and question rows, with null ids dropped by mapNotNull.
            val exams = database.examinationDao.getByIds(examsId).first()
            val subjects = database.subjectDao.getByIds(exams.map { it.subjectId }.toSet()).first()
            val questions = database.questionDao.getByExamIds(examsId).first()
            val options =
                database.optionDao.getByQuestionIds(questions.mapNotNull { it.id }.toSet()).first()
            val instruction = database.instructionDao.getByIds(
                questions.mapNotNull { it.instructionId }.toSet()
            ).first()
            val topic = database.topicDao.getByIds(questions.mapNotNull { it.topicId }.toSet())
                .first()
            subjects.forEach {
                data.subjectDao.upsert(it)
            }
            exams.forEach {

                data.examinationDao.upsert(it)
            }
            questions.forEach {
                data.questionDao.upsert(it)
            }
            options.forEach {
                data.optionDao.upsert(it)
            }
            topic.forEach {
                data.topicDao.upsert(it)
            }
            instruction.forEach {
                data.instructionDao.upsert(it)
            }
            // Closing first leaves the file complete; its bytes are read into memory before
            // FileOutputStream truncates it, so the encoded output replaces the plain file.
            data.close()
            Security.encode(pathTem.readBytes(), FileOutputStream(pathTem), key)
        }
        launch {
            // Each exam's images end up under path/image/<examId>.
            val imgPath = File(path, "image")

            imgPath.deleteOnExit()

            copyImage(imgPath, examsId)
        }
        launch {
            val versionFile = File(savePath, "version.txt")
            versionFile.deleteOnExit()
            // The version goes in as decimal text, so 3 is written as "3".
            versionFile.writeText(version.toString())

        }

    }

    suspend fun import(path: String, key: String) = withContext(Dispatchers.IO) {
        val source = Paths.get(path)
        // The decoded copy is always named out.db beside the source file and is truncated if it
        // already exists.
        val decodedFile = File(File(path).parent, "out.db")
        Security.decode(Files.newInputStream(source), FileOutputStream(decodedFile), key)
        val data by inject<SeriesDatabase>(qualifier("tem")) { parametersOf(decodedFile.path) }
        // Upserting inserts rows that are new and updates rows whose keys already exist in the
        // main database.
        val exams = data.examinationDao.getAll().first()

        val subjects = data.subjectDao.getAll().first()
        val questions = data.questionDao.getAll().first()
        val options = data.optionDao.getAll().first()
        val instruction = data.instructionDao.getAll().first()
        val topic = data.topicDao.getAll().first()
        subjects.forEach {
            database.subjectDao.upsert(it)
        }
        exams.forEach {
            println("exam $it")
            database.examinationDao.upsert(it)
        }
        questions.forEach {
            database.questionDao.upsert(it)
        }
        options.forEach {
            database.optionDao.upsert(it)
        }
        topic.forEach {
            database.topicDao.upsert(it)
        }
        instruction.forEach {
            database.instructionDao.upsert(it)
        }
        data.close()
    }

    /**
     * For each id, copies generalPath/image/<id> to <path>/<id> and overwrites existing files; ids
     * without a source folder are skipped. An exception is printed and ends the loop, so later ids
     * are not copied.
     */
    private suspend fun copyImage(path: File, examIds: Set<Long>) = withContext(Dispatchers.IO) {
        try {
            examIds.forEach { id ->
                val sourcePath = File(generalPath, "image/$id")
                val destPath = File(path.path, "$id")
                if (sourcePath.exists())
                    sourcePath.copyRecursively(destPath, true)
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
