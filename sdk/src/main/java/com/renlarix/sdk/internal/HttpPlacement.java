/*
 * Placement whose ad comes from an HTTP GET URL template; the JSON's "http" object supplies the
 * template in "url" and extra placeholder values in "query", which HttpAuctioneer substitutes
 * before the PARAM_NAME_ values.
 */
package com.renlarix.sdk.internal;

import com.renlarix.sdk.StabilityHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpPlacement extends BasePlacement {
    /**
     * Placeholder names, written in the template as ${name}, for example ${imp.tagid}.
     */
    static final String PARAM_NAME_TAG_ID = "imp.tagid";

    static final String PARAM_NAME_VIDEO_WIDTH = "imp.video.w";
    static final String PARAM_NAME_VIDEO_HEIGHT = "imp.video.h";

    static final String PARAM_NAME_BANNER_WIDTH = "imp.banner.format.w";
    static final String PARAM_NAME_BANNER_HEIGHT = "imp.banner.format.h";

    static final String PARAM_NAME_APP_BUNDLE = "app.bundle";
    static final String PARAM_NAME_DEVICE_IP_ADDRESS = "device.ip";
    static final String PARAM_NAME_DEVICE_ADVERTISING_ID = "device.ifa";
    static final String PARAM_NAME_DEVICE_USER_AGENT = "device.ua";
    static final String PARAM_NAME_DATA_CONSENT_IAB_STRING = "user.ext.consent";

    static final String PARAM_NAME_BANNER_FULLSCREEN = "imp.instl";
    static final String PARAM_NAME_BANNER_SIZES = "imp.banner.sizes";

    private String urlTemplate;
    private String tagId;

    /**
     * Maps a placeholder name to its value, merged from all "query" items.
     */
    private Map<String, String> urlOverrideParams;

    HttpPlacement(String publisherId, String id) throws Throwable {
        super(publisherId, id);
    }

    HttpPlacement(String publisherId, JSONObject json) throws Throwable {
        super(publisherId, json);
    }

    @Override
    void processJsonImpl(JSONObject json) throws Throwable {
        // Any parse failure is logged, not rethrown, so the placement still gets built; with no
        // "http" object, both urlTemplate and urlOverrideParams stay null.
        try {
            parseHttpJson(json.getJSONObject("http"));
        } catch (Throwable ex) {
            StabilityHelper.logException(this, ex);
        }
    }

    private void parseHttpJson(JSONObject httpJson) throws Throwable {
        urlTemplate = httpJson.getString("url");

        // The map exists before "query" is read, so a missing "query" array leaves it empty while
        // urlTemplate is already set.
        urlOverrideParams = new HashMap<>();
        JSONArray queryParamsList = httpJson.getJSONArray("query");

        int len = queryParamsList.length();
        for (int i = 0; i < len; i++) {
            JSONObject queryJsonItem = queryParamsList.getJSONObject(i);
            Iterator<String> keysIterator = queryJsonItem.keys();

            // Items merge into one map and a later key overwrites an earlier one, so
            // [{"a":"1"},{"a":"2","b":"3"}] gives a=2 and b=3.
            while (keysIterator.hasNext()) {
                String queryParamName = keysIterator.next();
                String queryParamValue = queryJsonItem.getString(queryParamName);
                urlOverrideParams.put(queryParamName, queryParamValue);
            }
        }
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public Map<String, String> getUrlOverrideParams() {
        return urlOverrideParams;
    }
}
