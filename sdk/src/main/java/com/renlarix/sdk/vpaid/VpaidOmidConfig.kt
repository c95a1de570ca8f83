package com.renlarix.sdk.vpaid

import com.renlarix.videoplayer.model.OmidVerificationScript

/** OMSDK settings for the VPAID bridge: partner identity, verification scripts and the function that
 * injects the OMSDK service script into the creative's HTML. */
class VpaidOmidConfig(
    val partnerName: String,
    val partnerVersion: String,
    val verifications: List<OmidVerificationScript>,
    val injectServiceScript: (html: String) -> String
)
