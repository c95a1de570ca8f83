/*
 * Negative codes, so they cannot collide with standard HTTP status codes, which are all positive.
 */
package com.renlarix.sdk.http

object NetworkErrorStatusCode {
    const val connectionIssueStatusCode = -1
    const val timeoutStatusCode = -2
}
