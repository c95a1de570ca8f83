/*
 * SDK-side purposes for friendly obstructions, turned into OM SDK values by constant name.
 */
package com.renlarix.sdk.omid

enum class OmidFriendlyObstructionPurpose {
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
