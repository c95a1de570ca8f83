/*
 * Pairs an ad object, held strongly, with a telemetry agent. The agent's JSON description names a
 * fresh random instance id, the ad type and the placement. Because each constructor call draws a
 * new id, two ads on the same placement get different descriptions.
 */
package com.renlarix.sdk;

import com.renlarix.sdk.telemetry.TelemetryAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * One ad object of the app: what it is, and the telemetry agent its actions go to.
 */
public class AdInstanceInfo {
    private final Object owner;
    private final TelemetryAgent telemetryAgent;

    public AdInstanceInfo(Object owner, String adType, String placementId) {
        this.owner = owner;
        JSONObject description = new JSONObject();
        try {
            description.put("instance", UUID.randomUUID().toString())
                    .put("ad_type", adType)
                    .put("placement", placementId);
        } catch (JSONException e) {
            // A failed put is only logged, and the agent still gets the description as far as it
            // was filled.
            StabilityHelper.logException(this, e);
        }
        this.telemetryAgent = new TelemetryAgent(description);
    }

    public Object getOwner() {
        return owner;
    }

    public TelemetryAgent getTelemetryAgent() {
        return telemetryAgent;
    }
}
