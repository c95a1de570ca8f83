/*
 * A Volley POST request whose string body is gzip-compressed once at construction, falling back to
 * uncompressed bytes if compression throws. getHeaders adds the gzip Content-Encoding header only
 * when compression succeeded, so the header always matches the bytes getBody returns.
 */
package com.renlarix.sdk.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.renlarix.sdk.telemetry.GzipConstants;
import com.renlarix.sdk.telemetry.NetworkHelpers;

import java.util.HashMap;
import java.util.Map;

public abstract class GzipStringPostRequest extends StringRequest {

    private boolean isGzipped;
    private byte[] body;

    public GzipStringPostRequest(
            @NonNull String url,
            @NonNull String stringBody,
            @NonNull Response.Listener<String> listener,
            @Nullable Response.ErrorListener errorListener
    ) {
        super(Method.POST, url, listener, errorListener);
        gzipBody(stringBody);
    }

    /**
     * On compression failure the body falls back to the string's bytes in the platform default
     * charset; if that also fails, it falls back to an empty array. After this method the body is
     * never null.
     */
    private void gzipBody(@NonNull String stringBody) {
        try {
            body = NetworkHelpers.toGzipByteArray(stringBody);
            isGzipped = true;
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                body = stringBody.getBytes();
            } catch (Throwable ignored) {
            }
        }
        if (body == null) {
            body = "".getBytes();
        }
    }

    public final byte[] getBody() {
        return body;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copies the parent headers into a new mutable map so the encoding header can be added to
        // it.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        if (isGzipped) {
            headers.put(GzipConstants.requestHeaderContentEncoding, GzipConstants.requestHeaderGzipValue);
        }
        return headers;
    }

}
