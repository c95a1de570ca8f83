/*
 * Sends one bid request per call as a JSON POST through the shared Volley queue, after reporting a
 * telemetry action for it. On success, onSuccess gets the HTTP status captured while parsing,
 * together with the body and that telemetry action. On error, onFailure gets the HTTP status, or 0
 * when no response arrived. Each request is tagged with this service instance, so
 * cancelAllAwaitingRequests cancels only this instance's requests.
 */
package com.renlarix.sdk.http;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.internal.Callback;
import com.renlarix.sdk.internal.RtbPlacement;
import com.renlarix.sdk.network.HttpRequestQueue;
import com.renlarix.sdk.telemetry.TelemetryAction;
import com.renlarix.sdk.telemetry.TelemetryActionFactory;
import com.renlarix.sdk.telemetry.TelemetryActionParam;
import com.renlarix.sdk.telemetry.TelemetryAgent;
import com.renlarix.sdk.telemetry.TelemetrySdkActionType;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends OpenRTB bid requests (JSON POSTs) to the exchanges over Volley.
 */
public class AdExchangeService {
    /**
     * With zero retries in the policy below, this is the whole time allowed for a request.
     */
    static final int TIMEOUT_MS = 5000;

    private Context context;

    public void sendOpenRtbRequest(
            Context context,
            RtbPlacement.RtbEndpoint endpoint,
            String body,
            Callback<HttpResponseData> onSuccess,
            Callback<Integer> onFailure,
            TelemetryAgent telemetryAgent,
            List<TelemetryActionParam> telemetryExtras) {
        // Kept only so cancelAllAwaitingRequests can reach the same queue. Before the first send
        // it is null, and cancelling does nothing.
        this.context = context;
        TelemetryAction requestAction = TelemetryActionFactory.createHttpRequestAction(
                this, TelemetrySdkActionType.RTB_BID_REQUEST_SENT, endpoint.getUrl(), telemetryExtras);
        telemetryAgent.onAction(requestAction);
        StringRequest request = new StringRequest(Request.Method.POST, endpoint.getUrl(), null,
                error -> onFailure.call(error.networkResponse != null ? error.networkResponse.statusCode : 0)) {
            // Written in parseNetworkResponse and read in deliverResponse; for a successful
            // response, Volley calls those two in that order.
            private int statusCode;

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-openrtb-version", "2.5");
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                statusCode = response.statusCode;
                return Response.success(new String(response.data, StandardCharsets.UTF_8),
                        HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(String response) {
                // A success callback that throws is logged instead of being passed back into
                // Volley's delivery.
                try {
                    onSuccess.call(new HttpResponseData(statusCode, response, requestAction));
                } catch (Throwable e) {
                    StabilityHelper.logException(AdExchangeService.this, e);
                }
            }
        };
        // No cache lookup or storage, so every call reaches the exchange.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        request.setTag(this);
        HttpRequestQueue.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Cancels the requests this service sent that have not been answered.
     */
    public void cancelAllAwaitingRequests() {
        if (context != null) {
            HttpRequestQueue.getInstance(context).getRequestQueue().cancelAll(this);
        }
    }
}
