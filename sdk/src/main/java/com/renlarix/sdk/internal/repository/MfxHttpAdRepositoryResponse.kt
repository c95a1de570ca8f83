/*
 * Repository response carrying only ad markup, which may be null.
 */
package com.renlarix.sdk.internal.repository

data class MfxHttpAdRepositoryResponse(val adm: String?) : AdRepositoryResponse
