/*
 * Immutable result of a bid request, built by the exchange service and passed to its success
 * callback.
 */
package com.renlarix.sdk.http;

import com.renlarix.sdk.telemetry.TelemetryAction;

/**
 * An exchange's answer: status, body (never null) and the telemetry action of its request.
 */
public class HttpResponseData {
    private final int statusCode;
    private final String body;
    private final TelemetryAction telemetryRequestAction;

    public HttpResponseData(int statusCode, String body, TelemetryAction telemetryRequestAction) {
        this.statusCode = statusCode;
        // A null body becomes the empty string, so callers can use getBody without a null check.
        this.body = body != null ? body : "";
        this.telemetryRequestAction = telemetryRequestAction;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    /**
     * The action reported when the request was sent.
     */
    public TelemetryAction getTelemetryRequestAction() {
        return telemetryRequestAction;
    }
}
