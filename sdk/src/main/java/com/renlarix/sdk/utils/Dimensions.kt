/*
 * A Kotlin shortcut that takes dp first and passes the arguments, swapped, to Utils.convertDpToPx.
 */
package com.renlarix.sdk.utils

import android.content.Context
import com.renlarix.sdk.Utils

fun dpToPx(dp: Int, context: Context): Int = Utils.convertDpToPx(context, dp)
