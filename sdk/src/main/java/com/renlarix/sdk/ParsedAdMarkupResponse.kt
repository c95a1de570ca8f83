/*
 * Wraps parsed ad markup as a repository response for the parser-based repositories.
 */
package com.renlarix.sdk

import com.renlarix.sdk.component.ParsedAdMarkup
import com.renlarix.sdk.internal.repository.AdRepositoryResponse

data class ParsedAdMarkupResponse(
    val markup: ParsedAdMarkup
) : AdRepositoryResponse
