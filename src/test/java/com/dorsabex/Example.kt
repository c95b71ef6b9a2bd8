package com.dorsabex

import com.dorsabex.database.DatabaseExportImport
import com.dorsabex.database.ExportImport
import com.dorsabex.database.exportExam1
import com.dorsabex.database.koin
import com.dorsabex.database.rows
import java.io.File
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin

// Exports exam 1 of two both ways from the folder args[0] and imports each into a fresh folder.
fun main(args: Array<String>) = runBlocking {
    val folder = File(args[0])
    // This is a var because koin is replaced by the second fresh folder below.
    var (koin, zip) = exportExam1(folder)
    koin.get<DatabaseExportImport>().import("$folder/out/exams.db", "key")
    println("From the file: ${rows(koin.get())}")
    // A separate folder keeps rows from the file import out of the zip result.
    koin = koin(File(folder, "fresh-zip"))
    koin.get<ExportImport>().import(zip.inputStream(), "password")
    println("From the zip: ${rows(koin.get())}")
    stopKoin()
}
