/*
 * Starts a loopback HTTP server on a free port as soon as it is built. It records each request's
 * path and query in hits, and its body and Content-Encoding header keyed by path. Answers come
 * from functions set per path through answer, and a path with none gets an empty 204. Tests build
 * full addresses with url, wait for arrival with awaitHit and stop the server with close, for
 * example through use.
 */
package com.renlarix.sdk

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Test helper: an HTTP server on 127.0.0.1 that writes down every request and answers 204, or what
 * a test set for the path.
 */
class PixelServer : AutoCloseable {
    /**
     * A response: status, body, an optional delay before the body is sent, and an optional
     * Location path that url turns into a full address.
     */
    class Answer(val status: Int, val body: String, val delayMillis: Long = 0, val location: String? = null)

    val hits = CopyOnWriteArrayList<String>()
    val bodies = ConcurrentHashMap<String, ByteArray>()
    val contentEncodings = ConcurrentHashMap<String, String>()
    private val answers = ConcurrentHashMap<String, (String) -> Answer>()
    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits.add(exchange.requestURI.toString())
            val body = exchange.requestBody.readBytes()
            // Only non-empty bodies are kept, and a later request to the same path replaces the
            // earlier body.
            if (body.isNotEmpty()) bodies[path] = body
            exchange.requestHeaders.getFirst("Content-Encoding")?.let { contentEncodings[path] = it }
            val answer = answers[path]?.invoke(body.decodeToString())
            answer?.location?.let { exchange.responseHeaders.add("Location", url(it)) }
            // With no answer or an empty body the length is -1, meaning no body is sent; the delay
            // applies only when there is a body.
            if (answer == null || answer.body.isEmpty()) {
                exchange.sendResponseHeaders(answer?.status ?: 204, -1)
            } else {
                Thread.sleep(answer.delayMillis)
                val bytes = answer.body.toByteArray()
                exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            exchange.close()
        }
        /**
         * A thread pool lets a delayed answer run alongside other requests instead of holding them
         * up.
         */
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** Answers requests to path with what respond makes of the request body. */
    fun answer(path: String, respond: (String) -> Answer) {
        answers[path] = respond
    }

    /** Waits up to five seconds for a request to path; true if it came. */
    fun awaitHit(path: String): Boolean {
        val deadline = System.currentTimeMillis() + 5000
        // hits holds the URI with any query, so a path matches only a request that had no query.
        while (path !in hits) {
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(10)
        }
        return true
    }

    override fun close() = server.stop(0)
}
