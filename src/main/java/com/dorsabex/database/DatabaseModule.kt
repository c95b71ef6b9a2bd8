/*
 * Koin bindings: a lazily created shared database at generalPath/series.db, so generalPath must be
 * set first, and a per-path factory.
 */
package com.dorsabex.database

import java.io.File
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

var generalPath = "."

val databaseModule = module {
    single { SeriesDatabase(File(generalPath, "series.db").path) }
    factory(qualifier("tem")) { (path: String) -> SeriesDatabase(path) }
    single { DatabaseExportImport(get()) }
    single { ExportImport(get()) }
}
