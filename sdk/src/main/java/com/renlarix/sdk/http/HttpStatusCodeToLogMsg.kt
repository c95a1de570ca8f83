/*
 * Turns the status of a failed SDK initialization request into the message logged for the
 * developer.
 */
package com.renlarix.sdk.http

/**
 * Codes -2 and -1 are not HTTP statuses; they report a timeout or missing connection. Any code not
 * listed here, success included, maps to the generic invalid ID message.
 */
internal fun sdkInitHttpStatusCodeToLogMsg(statusCode: Int): String = when (statusCode) {
    // Branches match by value, first match wins, so these constants must differ from 403 and 412
    // for those messages to appear.
    NetworkErrorStatusCode.timeoutStatusCode -> {
        "SDK Initialization Failed: Network Connection Timeout"
    }
    NetworkErrorStatusCode.connectionIssueStatusCode -> {
        "SDK Initialization Failed: No Network Connection"
    }
    // Example: 403 gives the forbidden-app message, while 404, and even 200, fall through to the
    // generic ID message.
    403 -> {
        "SDK Initialization Failed: This app is forbidden from displaying ads, please contact your RenlaRix account manager."
    }
    412 -> {
        "Could not initialize because the request is from an unsupported country. Please try again from a supported country (a complete list is available here: https://help.example/wiki/spaces/SUPPLY/pages/908492801/Supported+Countries)"
    }
    else -> {
        "SDK Initialization Failed: Please check that you are using a valid app/publisher ID, or a valid app key."
    }
}
