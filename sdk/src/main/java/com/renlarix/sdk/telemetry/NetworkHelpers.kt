/*
 * Extension helpers gzip strings to bytes, base64-decode strings and gunzip bytes to text, with
 * both decoders returning null on any failure.
 */
@file:JvmName("NetworkHelpers")

package com.renlarix.sdk.telemetry

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

fun String.toGzipByteArray(): ByteArray {
    val byteStream = ByteArrayOutputStream()
    val zipStream = GZIPOutputStream(byteStream)
    zipStream.write(this.toByteArray())
    // Closing writes the gzip trailer, so it must happen before toByteArray.
    zipStream.close()
    return byteStream.toByteArray()
}

fun String.base64Decode(): ByteArray? = try {
    Base64.decode(this, Base64.DEFAULT)
} catch (e: Throwable) {
    null
}

fun ByteArray.gunzip(): String? = try {
    GZIPInputStream(this.inputStream())
        .bufferedReader()
        .use { it.readText() }
} catch (e: Throwable) {
    null
}
