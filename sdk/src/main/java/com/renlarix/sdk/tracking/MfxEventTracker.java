/*
 * Sends fire-and-forget GET requests to the event URLs a bid carries, when a lifecycle event maps
 * to render, cache or click. A single lazily created instance is shared through getInstance. init
 * must be called with a context before any sendEvent call does anything, because the stored
 * application context is what reaches the shared HTTP request queue. Events with no mapping, a
 * null bid, or no URL for the event type are dropped silently.
 */
package com.renlarix.sdk.tracking;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renlarix.sdk.AdController;
import com.renlarix.sdk.AdLifecycleEvent;
import com.renlarix.sdk.BaseAdLifecycleEvent;
import com.renlarix.sdk.ExtendedAdType;
import com.renlarix.sdk.RenlaRix;
import com.renlarix.sdk.internal.repository.Bid;
import com.renlarix.sdk.network.HttpRequestQueue;

/**
 * Process and forward all RenlaRix event notification
 */
public class MfxEventTracker {

    public enum MfxEventType {
        AD_RENDER,
        AD_CACHE,
        AD_CLICK,
    }

    /**
     * Created on the first getInstance call and reused afterward.
     */
    private static MfxEventTracker instance;

    private boolean initialized;
    private Context appContext;


    private MfxEventTracker() throws Throwable {
    }

    /**
     * Only the first call takes effect; later calls, even with a different context, are ignored.
     */
    public void init(Context context) throws Throwable {
        if (this.initialized) return;
        this.appContext = context.getApplicationContext();
        this.initialized = true;
    }

    /**
     * Translates the lifecycle event first; events that do not map to an MfxEventType end here
     * without a request.
     */
    public void sendEvent(
            AdLifecycleEvent adLifecycleEvent,
            Bid rtbBid,
            AdController.AdType adType,
            ExtendedAdType extendedAdType
    ) throws Throwable {
        if (!initialized) {
            return;
        }
        MfxEventType mfxEventType = getMfxEventFromAdLifecycleEvent(adLifecycleEvent, adType, extendedAdType);
        if (mfxEventType == null) {
            return;
        }
        sendEvent(mfxEventType, rtbBid);
    }

    /**
     * The URL comes from the bid's extended info. A bid whose "ext" held only "render_event" sends
     * a request for AD_RENDER and returns silently for AD_CACHE and AD_CLICK.
     */
    public void sendEvent(
            MfxEventType mfxEventType,
            Bid rtbBid
    ) throws Throwable {
        if (!initialized) {
            return;
        }
        if (rtbBid == null) {
            return;
        }
        String eventUrl = rtbBid.getMfxEventUrl(mfxEventType);
        if (eventUrl == null || eventUrl.isEmpty()) {
            return;
        }
        RenlaRix.logDebug("send MfxEvent: " + mfxEventType);
        sendEventRequest(eventUrl);
    }

    private void sendEventRequest(
            String url
    ) throws Throwable {
        // The response body and any error are only logged, so a failed event request does not
        // affect the caller.
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        RenlaRix.logDebug(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        RenlaRix.logDebug("error");
                    }
                });
        // Add the request to the RequestQueue.
        HttpRequestQueue.getInstance(appContext).addToRequestQueue(stringRequest);
    }

    /**
     * Only AD_CLICKED, AD_PRELOAD_COMPLETE and AD_RENDERED map to event types; every other
     * lifecycle event returns null.
     */
    public static MfxEventType getMfxEventFromAdLifecycleEvent(
            AdLifecycleEvent adLifecycleEvent,
            AdController.AdType adType,
            ExtendedAdType extendedAdType
    ) throws Throwable {
        if (adLifecycleEvent == BaseAdLifecycleEvent.AD_CLICKED) {
            return MfxEventType.AD_CLICK;
        } else if (adLifecycleEvent == BaseAdLifecycleEvent.AD_PRELOAD_COMPLETE) {
            return MfxEventType.AD_CACHE;
        } else if (adLifecycleEvent == BaseAdLifecycleEvent.AD_RENDERED) {
            return MfxEventType.AD_RENDER;
        }
        return null;
    }

    /**
     * The instance is created on first use; init still has to be called before events are sent.
     */
    public static MfxEventTracker getInstance() throws Throwable {
        if (instance == null) {
            instance = new MfxEventTracker();
        }
        return instance;
    }

}
