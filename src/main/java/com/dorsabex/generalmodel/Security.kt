/*
 * Encrypts or decrypts a whole byte array with AES, keyed by the SHA-256 digest of the key string,
 * so any key string gives a 256-bit key; both methods close output, and decode also closes input.
 */
package com.dorsabex.generalmodel

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object Security {
    fun encode(data: ByteArray, output: OutputStream, key: String) =
        output.use { it.write(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data)) }

    fun decode(input: InputStream, output: OutputStream, key: String) = output.use {
        it.write(cipher(Cipher.DECRYPT_MODE, key).doFinal(input.use { stream -> stream.readBytes() }))
    }

    private fun cipher(mode: Int, key: String) = Cipher.getInstance("AES").apply {
        init(mode, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES"))
    }
}
