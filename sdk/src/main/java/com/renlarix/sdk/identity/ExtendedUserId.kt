/*
 * Groups a source name, its provider mode and its user IDs.
 */
package com.renlarix.sdk.identity

internal data class ExtendedUserId(
    val source: String,
    val providerMode: ExtendedUserIdProviderMode,
    val uids: List<UserId>
)
