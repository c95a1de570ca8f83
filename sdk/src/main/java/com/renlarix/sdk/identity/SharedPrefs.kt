/*
 * Preferences for the identity code; getSharedPrefs runs again on every read of this property.
 */
package com.renlarix.sdk.identity

import android.content.SharedPreferences

internal val sharedPrefs: SharedPreferences? get() = getSharedPrefs()
