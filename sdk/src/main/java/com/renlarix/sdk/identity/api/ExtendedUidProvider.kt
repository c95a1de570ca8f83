/*
 * The supported identity providers, which provider classes return as providerType.
 */
package com.renlarix.sdk.identity.api

/** The identity providers, with the vendor whose enablement each needs. */
enum class ExtendedUidProvider(val vendorPartner: String) {
    FABRICK("neustar"),
    LIVERAMP("liveramp")
}
