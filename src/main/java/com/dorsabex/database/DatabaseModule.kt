package com.dorsabex.database

import java.io.File
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

// The program's data folder: image/<examId>/ and the main database.
var generalPath = "."

val databaseModule = module {
    single { SeriesDatabase(File(generalPath, "series.db").path) }
    factory(qualifier("tem")) { (path: String) -> SeriesDatabase(path) }
    single { DatabaseExportImport(get()) }
    single { ExportImport(get()) }
}
