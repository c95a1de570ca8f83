/*
 * Keeps one lazily created Volley request queue for the whole process; callers get it through
 * getInstance and either add requests or take the queue itself.
 */
package com.renlarix.sdk.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley queue, on the application context.
 */
public class HttpRequestQueue {
    private static HttpRequestQueue instance;

    private final RequestQueue requestQueue;

    private HttpRequestQueue(Context appContext) {
        requestQueue = Volley.newRequestQueue(appContext);
    }

    /**
     * Synchronized so two first callers cannot build two queues; only the first caller's context
     * is used, reduced to its application context, and later contexts are ignored.
     */
    public static synchronized HttpRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new HttpRequestQueue(context.getApplicationContext());
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void addToRequestQueue(Request<?> request) {
        requestQueue.add(request);
    }
}
