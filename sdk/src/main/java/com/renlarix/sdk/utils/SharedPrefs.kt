/*
 * Opens SharedPreferences lazily. The factory binds a file name, and each call of the returned
 * function looks for the stored context at that moment. A function made before the SDK starts
 * therefore works once the context is set.
 */
package com.renlarix.sdk.utils

import android.content.Context
import android.content.SharedPreferences
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.gracefullyHandleException

/** The application context, kept when the SDK starts. */
@Volatile
var sdkApplicationContext: Context? = null

/**
 * A factory of SharedPreferences by file name; each read fails while the SDK has no context.
 */
fun getSharedPrefsFactory(): (String) -> () -> Either<Throwable, SharedPreferences> = { name ->
    {
        gracefullyHandleException {
            checkNotNull(sdkApplicationContext) { "SDK not started" }.getSharedPreferences(name, Context.MODE_PRIVATE)
        }
    }
}
