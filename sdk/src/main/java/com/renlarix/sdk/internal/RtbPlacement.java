/*
 * Parses a placement's "openrtb.endpoints" JSON into endpoints, each holding a bid URL, a tag id
 * and the set of recognised media types. RtbAuctioneer sends one request per endpoint and reads
 * these fields directly, and may rewrite url. processJsonImpl logs rather than rethrows parse
 * failures, so endpoints can be null or partial afterwards.
 */
package com.renlarix.sdk.internal;

import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.rtb.MfxMediaType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RtbPlacement extends BasePlacement {
  protected List<RtbEndpoint> endpoints;

  RtbPlacement(String publisherId, String placementId) throws Throwable {
    super(publisherId, placementId);
  }

  RtbPlacement(String publisherId, JSONObject placementJson) throws Throwable {
    super(publisherId, placementJson);
  }

  @Override
  void processJsonImpl(JSONObject placementJson) throws Throwable {
    try {
      createEndpoints(placementJson.getJSONObject("openrtb").getJSONArray("endpoints"));
    } catch (Throwable throwable) {
      StabilityHelper.logException(this, throwable);
    }
  }

  /**
   * The list is assigned before the loop, so a malformed entry at index i leaves entries 0 to i-1
   * in place when processJsonImpl catches the exception.
   */
  void createEndpoints(JSONArray endpointsJson) throws Throwable {
    endpoints = new ArrayList<>();

    int endpointsCount = endpointsJson.length();
    for (int i = 0; i < endpointsCount; i++) {
      JSONObject endpointJson = endpointsJson.getJSONObject(i);
      RtbEndpoint endpoint = new RtbEndpoint(endpointJson);
      endpoints.add(endpoint);
    }
  }

  /**
   * Returns the field itself, which is null if parsing never reached createEndpoints.
   */
  public List<RtbEndpoint> getAllEndpoints() {
    return endpoints;
  }

  public RtbEndpoint getEndpointByTagId(String tagId) {
    // A placement whose endpoints could not be read has none to match.
    if (endpoints == null) {
      return null;
    }
    for (RtbEndpoint endpoint : endpoints) {
      // The first match wins when tag ids repeat. A null argument matches nothing and returns
      // null.
      if (endpoint.tagId.equals(tagId)) {
        return endpoint;
      }
    }
    return null;
  }

  public class RtbEndpoint {
    /**
     * Not final; RtbAuctioneer appends its spoof query parameter to it in place.
     */
    String url;
    String tagId;
    Set<MfxMediaType> mediaTypes;

    RtbEndpoint(JSONObject endpointJson) throws Throwable {
      this.url = endpointJson.getString("url");
      // Using get(...).toString() accepts a numeric tagid as well as a string, so 123 becomes
      // "123".
      this.tagId = endpointJson.get("tagid").toString();

      this.mediaTypes = new HashSet<>();

      JSONArray mediaTypesJson = endpointJson.getJSONArray("media_types");
      for (int i = 0; i < mediaTypesJson.length(); i++) {
        // Unrecognised strings come back as null and are skipped. Because mediaTypes is a Set,
        // repeated types are stored once.
        MfxMediaType mediaType = MfxMediaType.fromValue(mediaTypesJson.getString(i));
        if (mediaType != null) {
          mediaTypes.add(mediaType);
        }
      }
    }

    /**
     * Order follows HashSet iteration, not the order in the JSON.
     */
    public List<String> getMediaTypesNames() {
      List<String> mediaTypesNames = new ArrayList<>();

      for (MfxMediaType mediaType : mediaTypes) {
        mediaTypesNames.add(mediaType.getValue());
      }

      return mediaTypesNames;
    }

    public boolean hasNativeMediaType() throws Throwable {
      return mediaTypes.contains(MfxMediaType.NATIVE);
    }

    public boolean hasBannerMediaType() throws Throwable {
      return mediaTypes.contains(MfxMediaType.BANNER);
    }

    public boolean hasVideoMediaType() throws Throwable {
      return mediaTypes.contains(MfxMediaType.VIDEO);
    }

    public String getUrl() {
      return url;
    }

    public String getTagId() {
      return tagId;
    }
  }
}
