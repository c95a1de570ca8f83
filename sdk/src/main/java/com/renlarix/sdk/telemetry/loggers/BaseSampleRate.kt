/*
 * Subclasses read shouldTransmitToServer. A change to sampleRate affects only instances made
 * afterwards; with 0.25, about a quarter of the new instances fall in the sample.
 */
package com.renlarix.sdk.telemetry.loggers

import kotlin.random.Random

/**
 * Each instance is in the sample or not, decided once when it is made.
 */
internal abstract class BaseSampleRate {
    protected val shouldTransmitToServer: Boolean = Random.nextDouble() < sampleRate

    companion object {
        /** The share of instances that transmit, from 0 to 1. */
        @Volatile
        var sampleRate = 1.0
    }
}
