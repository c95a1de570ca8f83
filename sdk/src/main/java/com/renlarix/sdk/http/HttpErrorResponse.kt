/*
 * Holds an integer status code and its error message as one value with data-class equality.
 */
package com.renlarix.sdk.http

data class HttpErrorResponse(
    val statusCode: Int,
    val errorMessage: String
)
