/*
 * Parses an RTB bid response JSON string into seat bids and individual bids, and exposes the
 * highest-priced valid bid. The constructor calls processJson, which builds one RtbSeatBid per
 * "seatbid" entry. Because RtbSeatBid is a non-static inner class, it writes straight into the
 * enclosing response's telemetryExtras, errors and allBids lists while it builds RtbBid objects.
 * Each RtbBid keeps its own telemetry and error lists; the seat copies the errors upward.
 * ExtendedInfo pulls per-seat "ext" data that maps event types to URLs, which callers read through
 * the Bid interface.
 */
package com.renlarix.sdk.internal;

import androidx.annotation.NonNull;

import com.renlarix.sdk.Utils;
import com.renlarix.sdk.component.ComponentType;
import com.renlarix.sdk.internal.repository.Bid;
import com.renlarix.sdk.telemetry.TelemetryActionParam;
import com.renlarix.sdk.telemetry.TelemetrySdkParamType;
import com.renlarix.sdk.tracking.MfxEventTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RtbResponse {
    @NonNull
    final List<TelemetryActionParam> telemetryExtras;
    @NonNull
    final List<String> errors;

    private boolean valid;

    private String requestId;
    private String responseBidId;

    private List<RtbSeatBid> seatBids = new ArrayList<>();
    /**
     * Flat list of valid bids across all seats, filled by the RtbSeatBid constructor rather than
     * by processJson. It is the only list getBidWithHighestPrice scans.
     */
    private List<RtbBid> allBids = new ArrayList<>();

    private RtbPlacement.RtbEndpoint rtbEndpoint;

    RtbResponse(
            RtbPlacement.RtbEndpoint rtbEndpoint,
            String jsonData,
            @NonNull List<TelemetryActionParam> telemetryExtras
    ) throws Throwable {
        this.rtbEndpoint = rtbEndpoint;
        this.telemetryExtras = telemetryExtras;
        this.errors = new ArrayList<>();
        // Runs after the fields are set, because seat and bid construction read rtbEndpoint and
        // append to telemetryExtras and errors. A JSON parse failure propagates out of the
        // constructor.
        processJson(jsonData);
    }

    private void processJson(String jsonData) throws Throwable {
        // Only a missing "seatbid" field clears this flag. An empty array, or seats with no valid
        // bids, leave the response valid, and getBidWithHighestPrice then returns null.
        valid = true;
        JSONObject json = new JSONObject(jsonData);
        if (json.has("id")) {
            requestId = json.getString("id");
            // Added to the caller's list at once, so it stays there even if the response is later
            // marked invalid.
            telemetryExtras.add(new TelemetryActionParam(
                    TelemetrySdkParamType.RTB_REQUEST_ID,
                    requestId,
                    true
            ));
        }
        if (json.has("bidid")) {
            responseBidId = json.getString("bidid");
            telemetryExtras.add(new TelemetryActionParam(
                    TelemetrySdkParamType.RTB_RESPONSE_ID,
                    responseBidId,
                    true
            ));
        }
        // Returns early, but any request and response IDs already parsed remain in
        // telemetryExtras.
        if (!json.has("seatbid")) {
            markAsInvalid("missing \"seatbid\" field");
            return;
        }
        JSONArray seatBidJsonList = json.getJSONArray("seatbid");
        int len = seatBidJsonList.length();
        for (int i = 0; i < len; i++) {
            // Constructing the seat already pushes its valid bids into allBids. A seat is invalid
            // only when its "bid" field is missing, so a rejected seat never contributes bids.
            RtbSeatBid seatBid = new RtbSeatBid(
                    rtbEndpoint,
                    seatBidJsonList.getJSONObject(i)
            );
            if (seatBid.isValid()) {
                seatBids.add(seatBid);
            }
        }
    }

    private void markAsInvalid(String errorMsg) throws Throwable {
        errors.add(errorMsg);
        valid = false;
    }

    public boolean isValid() throws Throwable {
        return valid;
    }

    /**
     * Linear scan using a strict greater-than, so among equal prices the earliest bid wins. For
     * prices 1.5, 2.0, 2.0 it returns the second bid. It returns null when allBids is empty.
     */
    public RtbBid getBidWithHighestPrice() throws Throwable {
        RtbBid winningBid = null;
        for (RtbBid bid : allBids) {
            if (winningBid == null || bid.price > winningBid.price) {
                winningBid = bid;
            }
        }
        return winningBid;
    }

    public RtbPlacement.RtbEndpoint getRtbEndpoint() throws Throwable {
        return rtbEndpoint;
    }

    /**
     * Reads "seat" before the bids so each RtbBid receives the seat ID, which ExtendedInfo uses as
     * the key into the bid's "ext" object.
     */
    class RtbSeatBid {

        private boolean valid;

        String seatId;
        List<RtbBid> bids;

        private RtbPlacement.RtbEndpoint rtbEndpoint;

        RtbSeatBid(
                RtbPlacement.RtbEndpoint rtbEndpoint,
                JSONObject json
        ) throws Throwable {
            this.rtbEndpoint = rtbEndpoint;
            valid = true;
            bids = new ArrayList<>();
            // Optional: when absent, seatId stays null and every bid in this seat gets no extended
            // info.
            if (json.has("seat")) {
                seatId = json.getString("seat");
                telemetryExtras.add(new TelemetryActionParam(
                        TelemetrySdkParamType.RTB_SEAT_ID,
                        seatId,
                        true
                ));
            }
            if (!json.has("bid")) {
                markAsInvalid("missing \"bid\" field");
                return;
            }
            JSONArray bidJsonList = json.getJSONArray("bid");
            int len = bidJsonList.length();
            for (int i = 0; i < len; i++) {
                RtbBid bid = new RtbBid(
                        rtbEndpoint,
                        seatId,
                        bidJsonList.getJSONObject(i)
                );
                // Copied before the validity check so the reasons a bid was dropped still reach
                // the response's error list.
                errors.addAll(bid.errors);
                if (bid.isValid()) {
                    allBids.add(bid);
                    bids.add(bid);
                }
            }
        }

        /**
         * Appends to the enclosing response's errors list but clears only this seat's flag.
         */
        private void markAsInvalid(String errorMsg) throws Throwable {
            errors.add(errorMsg);
            valid = false;
        }

        public boolean isValid() throws Throwable {
            return valid;
        }
    }

    /**
     * A bid is valid only with "id", "impid", "adm" and "price"; "crid", "w", "h" and "lurl" are
     * optional. Every required field is checked even after one fails, so a single bid can report
     * several errors.
     */
    public static class RtbBid implements Bid {
        @NonNull
        final List<TelemetryActionParam> telemetryExtras;
        @NonNull
        final List<String> errors;

        private boolean valid;

        private RtbPlacement.RtbEndpoint rtbEndpoint;

        private String id;
        private String impId;
        private String adm;
        private String crid;
        private String lossUrl;

        private int width = 0;
        private int height = 0;
        private float price = 0;

        private ExtendedInfo extendedInfo;

        RtbBid(
                RtbPlacement.RtbEndpoint rtbEndpoint,
                String seatId,
                JSONObject json
        ) throws Throwable {
            this.rtbEndpoint = rtbEndpoint;
            // Separate from the response's telemetry list; callers read it through
            // getTelemetryExtras.
            this.telemetryExtras = new ArrayList<>();
            this.errors = new ArrayList<>();
            valid = true;
            if (json.has("id")) {
                id = json.getString("id");
                telemetryExtras.add(new TelemetryActionParam(
                        TelemetrySdkParamType.RTB_BID_ID,
                        id,
                        true
                ));
            } else {
                markAsInvalid("missing bid ID field");
            }
            if (json.has("impid")) {
                impId = json.getString("impid");
                telemetryExtras.add(new TelemetryActionParam(
                        TelemetrySdkParamType.RTB_IMP_ID,
                        impId,
                        true
                ));
            } else {
                markAsInvalid("missing \"impid\" field");
            }
            if (json.has("adm")) {
                // Trimmed before storing, so isVastType and isMraidType see the markup without
                // surrounding whitespace.
                adm = json.getString("adm")
                        .trim();
            } else {
                markAsInvalid("missing \"adm\" field");
            }
            if (json.has("crid")) {
                crid = json.getString("crid");
                telemetryExtras.add(new TelemetryActionParam(
                        TelemetrySdkParamType.RTB_CREATIVEID_ID,
                        crid,
                        true
                ));
            }
            // Width and height stay 0 when the fields are absent.
            if (json.has("w")) {
                width = json.getInt("w");
                telemetryExtras.add(new TelemetryActionParam(
                        TelemetrySdkParamType.RTB_WIDTH,
                        width + "",
                        true
                ));
            }
            if (json.has("h")) {
                height = json.getInt("h");
                telemetryExtras.add(new TelemetryActionParam(
                        TelemetrySdkParamType.RTB_HEIGHT,
                        height + "",
                        true
                ));
            }
            if (json.has("price")) {
                // Narrowed from double to float, so bid comparisons work at float precision.
                price = (float) json.getDouble("price");
                telemetryExtras.add(new TelemetryActionParam(
                        TelemetrySdkParamType.RTB_PRICE,
                        price + "",
                        true
                ));
            } else {
                markAsInvalid("missing \"price\" field");
            }
            if (json.has("lurl")) {
                lossUrl = json.getString("lurl");
            }
            // Must come after adm is parsed, since both type checks read it. An AD_RENDERER entry
            // is always added: empty when neither type matches, and both names comma-joined when
            // both match.
            List<String> renderers = new ArrayList<>();
            if (isMraidType()) {
                renderers.add(ComponentType.MRAID_AD_RENDERER.toString());
            }
            if (isVastType()) {
                renderers.add(ComponentType.VAST_AD_RENDERER.toString());
            }
            telemetryExtras.add(new TelemetryActionParam(
                    TelemetrySdkParamType.AD_RENDERER,
                    String.join(",", renderers),
                    true
            ));

            // Built last from the same bid JSON and the seat ID, so every constructed bid has
            // non-null extended info.
            extendedInfo = new ExtendedInfo(json, seatId);
        }

        private void markAsInvalid(String errorMsg) throws Throwable {
            errors.add(errorMsg);
            valid = false;
        }

        public boolean isValid() throws Throwable {
            return valid;
        }

        @NonNull
        public List<TelemetryActionParam> getTelemetryExtras() {
            return telemetryExtras;
        }

        @Override
        public String getMfxEventUrl(@NonNull MfxEventTracker.MfxEventType mfxEventType) {
            if (extendedInfo == null) {
                return null;
            }
            return extendedInfo.getMfxEventUrl(mfxEventType);
        }

        @Override
        public boolean isVastType() {
            if (adm == null) {
                return false;
            }
            return Utils.isVastAdm(adm);
        }

        @Override
        public boolean isMraidType() {
            if (adm == null) {
                return false;
            }
            return Utils.isMraidAdm(adm);
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public float getPrice() {
            return price;
        }

        @Override
        public String getAdm() {
            return adm;
        }

        public RtbPlacement.RtbEndpoint getRtbEndpoint() {
            return rtbEndpoint;
        }

        @Override
        public RtbBid.ExtendedInfo getExtendedInfo() {
            return extendedInfo;
        }

        @Override
        public String getLossUrl() {
            return lossUrl;
        }

        /**
         * Reads json.ext[seatId] and its keys "ad_type", "ad_format", "render_event",
         * "cache_event" and "sdk_click_event". For seat "s1" with ext {"s1": {"render_event": u}},
         * only AD_RENDER maps to u.
         */
        public static class ExtendedInfo {
            private String adRendererType;
            private String adFormat;
            private Map<MfxEventTracker.MfxEventType, String> mfxEvents = new HashMap<>();

            ExtendedInfo(
                    JSONObject json,
                    String seatId
            ) throws Throwable {
                if (json.has("ext")) {
                    JSONObject extJson = json.getJSONObject("ext");
                    // With no seat ID, or no entry for that seat, every field stays null and the
                    // event map stays empty.
                    if (seatId != null && extJson.has(seatId)) {
                        JSONObject extSeatJson = extJson.getJSONObject(seatId);
                        if (extSeatJson.has("ad_type")) {
                            adRendererType = extSeatJson.getString("ad_type");
                        }
                        if (extSeatJson.has("ad_format")) {
                            adFormat = extSeatJson.getString("ad_format");
                        }
                        if (extSeatJson.has("render_event")) {
                            mfxEvents.put(MfxEventTracker.MfxEventType.AD_RENDER, extSeatJson.getString("render_event"));
                        }
                        if (extSeatJson.has("cache_event")) {
                            mfxEvents.put(MfxEventTracker.MfxEventType.AD_CACHE, extSeatJson.getString("cache_event"));
                        }
                        if (extSeatJson.has("sdk_click_event")) {
                            mfxEvents.put(MfxEventTracker.MfxEventType.AD_CLICK, extSeatJson.getString("sdk_click_event"));
                        }
                    }
                }
            }

            /**
             * Returns null when the map is empty or when this event type has no URL.
             */
            public String getMfxEventUrl(MfxEventTracker.MfxEventType mfxEventType) {
                if (mfxEvents == null || mfxEvents.isEmpty()) {
                    return null;
                }
                return mfxEvents.get(mfxEventType);
            }

            public String getAdRendererType() {
                return adRendererType;
            }

            public String getAdFormat() {
                return adFormat;
            }
        }
    }
}
