/*
 * Contract for outside markup parsers. A caller can ask whether a parser handles some markup, then
 * parse it with the result delivered through a callback.
 */
package com.renlarix.sdk.component

/**
 * Parses ad markup for an app that renders ads itself; the app hands it to the SDK.
 */
interface AdmParser {
    fun getParsingAbility(adm: String): ParsingAbility

    /** Calls back with the parsed markup, or with the error. */
    fun parse(adm: String, callback: (ParsedAdMarkup?, ParsingError?) -> Unit)
}

/** Markup an AdmParser has parsed. */
interface ParsedAdMarkup

enum class ParsingAbility {
    INCAPABLE,
    CAPABLE
}

enum class ParsingError(val code: Int) {
    UNEXPECTED_MARKUP_FORMAT(3)
}

/**
 * Wraps a ParsingError as an exception whose message is the error's name.
 */
class AdParseException(val error: ParsingError) : Exception(error.name)
