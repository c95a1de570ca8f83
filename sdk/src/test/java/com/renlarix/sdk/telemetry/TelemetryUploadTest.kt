/*
 * Robolectric tests that run telemetry end to end against a local PixelServer. One test logs an
 * exception and checks the gzipped JSON upload. The other opens a redirecting click URL and checks
 * both the browser intent and the redirect counter left in pending telemetry. Each test waits
 * through await, which idles the main looper between checks so that posted work can finish.
 */
package com.renlarix.sdk.telemetry

import android.os.Looper
import com.renlarix.sdk.PixelServer
import com.renlarix.sdk.PixelServer.Answer
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.utils.UrlHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class TelemetryUploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PixelServer()

    @Before
    fun clearTelemetry() {
        // Draining and discarding the pending queue gives each test an empty start, which the
        // second test's single() relies on.
        Telemetry.takePendingLogs()
    }

    @After
    fun stopServer() = server.close()

    private fun await(what: String, condition: () -> Boolean) {
        // Gives up after five seconds, polling every 10 ms.
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aLoggedExceptionArrivesGzippedWithItsClassName() {
        TelemetryUploader.start(app, server.url("/telemetry"))
        StabilityHelper.logException(this, IllegalStateException("broken"))
        TelemetryUploader.upload()
        await("the upload") { server.bodies.containsKey("/telemetry") }

        assertEquals("gzip", server.contentEncodings["/telemetry"])
        // The body has to be gunzipped before it parses as JSON; the stack text carries the
        // exception's message.
        val upload = JSONObject(GZIPInputStream(server.bodies["/telemetry"]!!.inputStream()).readBytes().decodeToString())
        val report = upload.getJSONArray("logs").getJSONObject(0)
        assertEquals("exception", report.getString("type"))
        assertEquals(TelemetryUploadTest::class.java.name, report.getString("class"))
        assertTrue(report.getString("stack").contains("broken"))
    }

    @Test
    fun aClickThroughOpensWhereItsRedirectsEndAndCountsThem() {
        // One 302 hop to /landing, so the opened URL must be /landing and the redirect count must
        // be exactly 1.
        server.answer("/click") { Answer(302, "", location = "/landing") }
        UrlHandler.openBrowser(server.url("/click"), app)
        await("the browser") { shadowOf(app).peekNextStartedActivity() != null }

        assertEquals(server.url("/landing"), shadowOf(app).nextStartedActivity.dataString)
        val counter = Telemetry.takePendingLogs().single { it.getString("type") == "counter" }
        assertEquals("REDIRECT", counter.getString("metric"))
        assertEquals(1, counter.getJSONObject("tags").getInt("redirects"))
    }
}
