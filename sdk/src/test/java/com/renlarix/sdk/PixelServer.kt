package com.renlarix.sdk

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** Test helper: an HTTP server on 127.0.0.1 that answers 204 and writes down every request. */
class PixelServer : AutoCloseable {
    val hits = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            hits.add(exchange.requestURI.toString())
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** Waits up to five seconds for a request to path; true if it came. */
    fun awaitHit(path: String): Boolean {
        val deadline = System.currentTimeMillis() + 5000
        while (path !in hits) {
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(10)
        }
        return true
    }

    override fun close() = server.stop(0)
}
