/*
 * Chooses the placement class from the JSON's "protocol" value with a case-sensitive match:
 * "openrtb" gives RtbPlacement and "http" gives HttpPlacement. A missing or other protocol returns
 * null, so callers must check.
 */
package com.renlarix.sdk.internal;

import org.json.JSONObject;

public class PlacementFactory {
    private PlacementFactory() throws Throwable {
    }

    public static BasePlacement createPlacementFromJson(String pubId, JSONObject json) throws Throwable {
        BasePlacement placement = null;
        if (json.has("protocol")) {
            String protocolName = json.getString("protocol");

            if (protocolName.equals("openrtb")) {
                placement = new RtbPlacement(pubId, json);
            }else if(protocolName.equals("http")){
                placement=new HttpPlacement(pubId,json);
            }
        }

        return placement;
    }
}
