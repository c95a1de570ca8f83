/*
 * Fetches ad markup for one HTTP placement with a single uncached Volley GET. startAuction fills
 * the placement's URL template with override params, placement values and device values, then
 * queues the request; the Volley listeners pass the outcome through onRequestComplete to the
 * ResultListener. The destroyed flag is shared by destroy and both Volley callbacks, and it blocks
 * any listener call after destroy, which also cancels the request. A second startAuction replaces
 * stringRequest, so destroy cancels only the latest one.
 */
package com.renlarix.sdk.internal;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renlarix.sdk.RenlaRix;
import com.renlarix.sdk.RenlaRixSettings;
import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.Utils;
import com.renlarix.sdk.internal.repository.AdRepository;
import com.renlarix.sdk.network.HttpRequestQueue;
import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences;

public class HttpAuctioneer {

    public interface ResultListener {
        void onComplete(HttpAuctioneer httpAuctioneer, String responseString) throws Throwable;

        void onError(HttpAuctioneer httpAuctioneer) throws Throwable;
    }

    private HttpPlacement placement;
    private AdRepository adRepository;
    private StringRequest stringRequest;
    private ResultListener listener;
    /**
     * Set by destroy and never cleared; both Volley callbacks return early once it is true.
     */
    private boolean destroyed;

    public HttpAuctioneer(HttpPlacement placement, AdRepository adRepository, ResultListener listener) throws Throwable {
        this.placement = placement;
        this.adRepository = adRepository;
        this.listener = listener;
    }

    public void startAuction() throws Throwable {
        final Context context = adRepository.getContext();
        final String requestUrl = createRequestUrlFromTemplate();
        stringRequest = new StringRequest(Request.Method.GET, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Drops a response that arrives after destroy, so a destroyed
                            // auctioneer never calls its listener.
                            if (destroyed) {
                                return;
                            }
                            RenlaRix.logDebug("Bid Response: " + response);
                            onRequestComplete(true, response);
                        } catch (Throwable e) {
                            StabilityHelper.logException(this, e);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (destroyed) {
                        return;
                    }

                    // Timeouts and connection errors carry no network response
                    if (error != null && error.networkResponse != null) {
                        RenlaRix.logDebug("error statusCode: " + error.networkResponse.statusCode);
                    }
                    // Every failure, with or without a status code, reaches the listener as
                    // onError with no body.
                    onRequestComplete(false, null);
                } catch (Throwable e) {
                    StabilityHelper.logException(this, e);
                }
            }

        });

        // Caching is off, so each auction asks the server again instead of reusing an earlier
        // response for the same URL.
        stringRequest.setShouldCache(false);
        HttpRequestQueue.getInstance(context).getRequestQueue().add(stringRequest);
    }


    private void onRequestComplete(boolean success, String data) throws Throwable {
        if (success) {
            String adm = data;
            // A null body skips the MRAID check; markup that Utils.isMraidAdm accepts is wrapped,
            // so x becomes <script>x</script> before it reaches onComplete.
            if (adm != null && Utils.isMraidAdm(adm)) {
                adm = "<script>" + adm + "</script>";
            }
            listener.onComplete(this, adm);
        } else {
            listener.onError(this);
        }
    }

    public void destroy() throws Throwable {
        // Repeated calls do nothing; the flag is set before cancel so any later callback returns
        // early, and a failing cancel is only logged.
        if (destroyed) {
            return;
        }

        destroyed = true;
        if (stringRequest != null) {
            try {
                stringRequest.cancel();
            } catch (Throwable ex) {
                StabilityHelper.logException(this, ex);
            }
        }
    }

    /**
     * Only builds the string; startAuction is what sends it.
     */
    public String createRequestUrlFromTemplate() throws Throwable {
        String url = placement.getUrlTemplate();
        Context context = adRepository.getContext();

        // Overrides run first because replace swaps every occurrence: a placeholder they fill is
        // gone before the built-in value is applied, so a query entry imp.tagid=abc wins over the
        // placement id.
        for (String paramName : placement.getUrlOverrideParams().keySet()) {
            String paramValue = placement.getUrlOverrideParams().get(paramName);
            url = addParamToUrlRequest(url, paramName, paramValue);
        }

        // Placement Id
        url = addParamToUrlRequest(url, HttpPlacement.PARAM_NAME_TAG_ID, placement.getId());

        // Video size
        url = addParamToUrlRequest(url, HttpPlacement.PARAM_NAME_VIDEO_WIDTH, "320");
        // Video size is fixed at 320 by 480 whatever the fullscreen flag says.
        url = addParamToUrlRequest(url, HttpPlacement.PARAM_NAME_VIDEO_HEIGHT, "480");

        // Ad Size
        url = addParamToUrlRequest(url, HttpPlacement.PARAM_NAME_BANNER_WIDTH, adRepository.getAdLoadingConfig().isFullscreen() ? "300" : "320");
        // Fullscreen gives w=300, h=250, imp.instl=1 and imp.banner.sizes=300x250 below; otherwise
        // it gives 320, 50, 0 and 320x50.
        url = addParamToUrlRequest(url, HttpPlacement.PARAM_NAME_BANNER_HEIGHT, adRepository.getAdLoadingConfig().isFullscreen() ? "250" : "50");

        url = addParamToUrlRequest(url, HttpPlacement.PARAM_NAME_APP_BUNDLE, context.getPackageName());
        url = addParamToUrlRequest(url, HttpPlacement.PARAM_NAME_DEVICE_IP_ADDRESS, RenlaRixSettings.getDeviceIp());
        url = addParamToUrlRequest(url, HttpPlacement.PARAM_NAME_DEVICE_USER_AGENT, RenlaRixSettings.getUserAgent());
        url = addParamToUrlRequest(url, HttpPlacement.PARAM_NAME_DEVICE_ADVERTISING_ID, RenlaRixSettings.getAdvertisingId());
        url = addParamToUrlRequest(url, HttpPlacement.PARAM_NAME_BANNER_FULLSCREEN, adRepository.getAdLoadingConfig().isFullscreen() ? "1" : "0");
        url = addParamToUrlRequest(url, HttpPlacement.PARAM_NAME_BANNER_SIZES, adRepository.getAdLoadingConfig().isFullscreen() ? "300x250" : "320x50");

        RenlaRixPrivacyPreferences privacyPreferences = RenlaRix.getPrivacyPreferences();
        // With no consent string, a ${user.ext.consent} placeholder in the template is left in the
        // URL unreplaced.
        if (privacyPreferences.getIabConsentString() != null) {
            url = addParamToUrlRequest(url, HttpPlacement.PARAM_NAME_DATA_CONSENT_IAB_STRING, privacyPreferences.getIabConsentString());
        }

        return url;
    }

    private String addParamToUrlRequest(String requestUrl, String paramName, String paramValue) throws Throwable {
        String formattedParamName = getParamNameForUrlRequest(paramName);
        // String.replace swaps every literal occurrence, so "a=${imp.tagid}&b=${imp.tagid}" with
        // id 7 becomes "a=7&b=7". The value is URL-encoded, so a user agent's spaces and slashes
        // stay inside its parameter. A null value throws NullPointerException.
        return requestUrl.replace(formattedParamName, Uri.encode(paramValue));
    }

    private String getParamNameForUrlRequest(final String paramName) throws Throwable {
        // Wraps the name in the template syntax, so imp.tagid becomes ${imp.tagid}.
        return "${" + paramName + "}";
    }
}
