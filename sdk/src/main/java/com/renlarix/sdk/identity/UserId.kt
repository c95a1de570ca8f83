package com.renlarix.sdk.identity

/**
 * Represents a user ID together with its agent type.
 *
 * @property id User ID value
 * @property agentType Agent type of the ID
 */
internal data class UserId(
    val id: String,
    val agentType: Int
)
