/*
 * Packs every file under a directory into a password-protected AES zip, and unpacks such a zip
 * into a folder, recreating the relative paths.
 */
package com.dorsabex.generalmodel

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import net.lingala.zip4j.io.inputstream.ZipInputStream
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod

fun zipDirectory(directory: File, outputStream: OutputStream, password: String) =
    ZipOutputStream(outputStream, password.toCharArray()).use { zip ->
        directory.walkTopDown().filter { it.isFile }.forEach { file ->
            zip.putNextEntry(ZipParameters().apply {
                isEncryptFiles = true
                encryptionMethod = EncryptionMethod.AES
                // Relative, slash-separated names let unzipFile rebuild the same tree under its
                // path on any platform.
                fileNameInZip = file.relativeTo(directory).invariantSeparatorsPath
            })
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }

fun unzipFile(inputStream: InputStream, path: String, key: String) =
    ZipInputStream(inputStream, key.toCharArray()).use { zip ->
        generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
            val file = File(path, entry.fileName).apply { parentFile.mkdirs() }
            file.outputStream().use { zip.copyTo(it) }
        }
    }
