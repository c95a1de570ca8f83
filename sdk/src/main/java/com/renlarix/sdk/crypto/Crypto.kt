/*
 * Hashes strings into hex text.
 */
package com.renlarix.sdk.crypto

import java.security.MessageDigest

/** Lower-case hex digests of a string's UTF-8 bytes. */
object Crypto {
    fun sha1(value: String) = digest("SHA-1", value)

    fun sha256(value: String) = digest("SHA-256", value)

    fun md5(value: String) = digest("MD5", value)

    /**
     * Each byte becomes two hex digits, so SHA-256 gives 64 characters, SHA-1 gives 40 and MD5
     * gives 32.
     */
    private fun digest(algorithm: String, value: String): String =
        MessageDigest.getInstance(algorithm).digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
