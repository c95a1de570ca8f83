/*
 * Robolectric tests for the SDK's base layer: StabilityHelper errors reaching the app's
 * AdErrorCallback and Telemetry, the gzip and base64 helpers, FloatingContainer touch
 * pass-through, runOnMainThread, and sampling of redirect counters. Telemetry keeps one shared
 * queue of pending logs. Each test empties it in clearTelemetry and then reads it back with
 * takePendingLogs, which the exact counts below expect to return and remove what is queued. A test
 * that changes the global BaseSampleRate puts it back, so later tests see every counter.
 */
package com.renlarix.sdk

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.renlarix.sdk.ad.rendering.FloatingContainer
import com.renlarix.sdk.concurrency.runOnMainThread
import com.renlarix.sdk.config.ObservableConfig
import com.renlarix.sdk.config.ObservableConfigKey
import com.renlarix.sdk.telemetry.ExceptionHandler
import com.renlarix.sdk.telemetry.Telemetry
import com.renlarix.sdk.telemetry.base64Decode
import com.renlarix.sdk.telemetry.gunzip
import com.renlarix.sdk.telemetry.loggers.BaseSampleRate
import com.renlarix.sdk.telemetry.loggers.RedirectMetricsHandler
import com.renlarix.sdk.telemetry.metricslogging.Metrics
import com.renlarix.sdk.telemetry.metricslogging.MetricsMfxImpl
import com.renlarix.sdk.telemetry.toGzipByteArray
import com.renlarix.sdk.utils.AdErrorCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseLayerTest {

    @Before
    fun clearTelemetry() {
        // Empties logs left by earlier tests so each count below starts from zero; the returned
        // list is thrown away.
        Telemetry.takePendingLogs()
    }

    @Test
    fun adErrorExceptionReachesTheConfigsCallbackAndTelemetry() {
        val config = ObservableConfig()
        val received = ArrayList<AdError>()
        config.setValue(ObservableConfigKey.AD_ERROR_CALLBACK, AdErrorCallback { error, _ -> received.add(error) })

        // A load error keeps the AdError passed in, while a rendering exception is expected as
        // AD_RUNTIME_ERROR, giving the ordered list checked below; each call also queues one
        // telemetry log.
        StabilityHelper.logAdErrorException(this, IllegalStateException("boom"), config, AdError.AD_LOAD_ERROR)
        StabilityHelper.logAdRenderingException(this, IllegalStateException("boom"), config)

        assertEquals(listOf(AdError.AD_LOAD_ERROR, AdError.AD_RUNTIME_ERROR), received)
        assertEquals(2, Telemetry.takePendingLogs().size)
    }

    @Test
    fun failingErrorCallbackDoesNotEscape() {
        val config = ObservableConfig()
        // A callback that throws stands for a faulty app handler; the calls below must still
        // return normally and still log.
        config.setValue(ObservableConfigKey.AD_ERROR_CALLBACK, AdErrorCallback { _, _ -> throw RuntimeException("app bug") })

        StabilityHelper.logAdErrorException(this, IllegalStateException("boom"), config, AdError.AD_RUNTIME_ERROR)
        // With a null config there is no callback to call, yet the exception still counts as one
        // of the two logs.
        StabilityHelper.logAdRenderingException(this, IllegalStateException("boom"), null)

        assertEquals(2, Telemetry.takePendingLogs().size)
    }

    @Test
    fun exceptionReachesTelemetryUnderTheSendersClassName() {
        // A module registered with ExceptionHandler appears in each report as a name-to-version
        // pair under modules.
        ExceptionHandler.registerModule("probe", "1.0")
        StabilityHelper.logException(this, IllegalArgumentException("bad value"))

        val report = Telemetry.takePendingLogs().single()
        assertEquals("exception", report.getString("type"))
        // The class field names the class of the object passed as sender, here the test itself,
        // not where the exception was thrown.
        assertEquals(BaseLayerTest::class.java.name, report.getString("class"))
        assertTrue(report.getString("stack").contains("bad value"))
        assertEquals("1.0", report.getJSONObject("modules").getString("probe"))
    }

    @Test
    fun gzipRoundTripsAndBadInputGivesNull() {
        // The non-ASCII character checks that multi-byte text survives the round trip.
        val text = "{\"adm\":\"<div>ü</div>\"}"
        assertEquals(text, text.toGzipByteArray().gunzip())
        // Bytes that are not gzip yield null rather than an exception; a single character is too
        // short for valid base64, so decoding it also yields null.
        assertNull("not gzip".toByteArray().gunzip())
        assertNull("A".base64Decode())
    }

    @Test
    fun floatingContainerHandsEveryTouchOnAndNeverIntercepts() {
        val container = FloatingContainer(RuntimeEnvironment.getApplication())
        val seen = ArrayList<Int>()
        // The listener returns true, yet each onInterceptTouchEvent below must still return false,
        // so children keep receiving the events.
        container.setFloatingTouchListener(View.OnTouchListener { _, event -> seen.add(event.action); true })

        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            assertFalse(container.onInterceptTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0)))
        }
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), seen)
    }

    @Test
    fun runOnMainThreadRunsOnTheMainLooper() {
        var ranOn: Looper? = null
        // Posting from a background thread must not run the block on that thread; it is queued on
        // the paused main looper and has not run once the thread ends.
        val thread = Thread { runOnMainThread { ranOn = Looper.myLooper() } }
        thread.start()
        thread.join()
        assertNull(ranOn)

        // Running the queued task sets ranOn to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper(), ranOn)
    }

    @Test
    fun redirectCountersPassOnlyWhenSampled() {
        try {
            // Rates of 0.0 and 1.0 drop or keep every counter, so the outcome does not depend on
            // chance.
            BaseSampleRate.sampleRate = 0.0
            RedirectMetricsHandler(MetricsMfxImpl()).reportCounter(Metrics.REDIRECT, mapOf("hops" to 2))
            assertTrue(Telemetry.takePendingLogs().isEmpty())

            BaseSampleRate.sampleRate = 1.0
            RedirectMetricsHandler(MetricsMfxImpl()).reportCounter(Metrics.REDIRECT, mapOf("hops" to 2))
            // A kept counter becomes one log with the metric's name and its tags under tags.
            val log = Telemetry.takePendingLogs().single()
            assertEquals("REDIRECT", log.getString("metric"))
            assertEquals(2, log.getJSONObject("tags").getInt("hops"))
        } finally {
            // BaseSampleRate is global, so it is reset even when an assertion fails.
            BaseSampleRate.sampleRate = 1.0
        }
    }
}
