package com.dorsabex.database

import com.dorsabex.generalmodel.Topic
import com.dorsabex.generalmodel.TopicCategory
import com.dorsabex.generalmodel.unzipFile
import com.dorsabex.generalmodel.zipDirectory
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class ExportImport internal constructor(private val database: SeriesDatabase) {
    suspend fun export(
        examsId: Set<Long>,
        outputStream: OutputStream,
        password: String,
    ) = withContext(Dispatchers.IO) {
        val tempFile = createTempFolder()

        val job = launch { exportJob1(tempFile, this@ExportImport, examsId) }
        val job2 = launch {
            if (tempFile != null) {
                copyImage(tempFile, examsId)
            }
        }

        // Both writers must finish before zipping, or the archive could miss files still being
        // written.
        job.join()
        job2.join()

        if (tempFile != null)
            zipDirectory(tempFile, outputStream, password)
    }

    suspend fun import(inputStream: InputStream, key: String): Unit = withContext(Dispatchers.IO) {

        val tempFile = createTempFolder()
        tempFile?.let {
            // Unzipping finishes before either job starts, because both read the extracted files.
            // withContext returns only after both jobs end.
            unzipFile(inputStream, it.path, key)
            launch { importJob1(it, this@ExportImport) }
            launch { importJob2(it) }
        }
    }

    private suspend fun copyImage(dir: File, examsId: Set<Long>) = withContext(Dispatchers.IO) {
        // Any failure is printed and stops copying the remaining exams, but the export still goes
        // on.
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
        // createTempFile only reserves a unique name. The file is deleted and that name is
        // recreated as a directory.
        return if (tempFolder.delete() && tempFolder.mkdirs()) tempFolder
        else null
    }

    private suspend fun categories(topics: Deferred<List<Topic>>): List<TopicCategory> {

        // toSet merges duplicate category ids. first() takes a single emission instead of
        // following later changes.
        return database.getTopicCategoryDao()
            .getByIds(topics.await().map { it.categoryId }.toSet())
            .map {
                it.map { topicCategoryEntity -> topicCategoryEntity.asModel() }
            }.first()
    }


}
