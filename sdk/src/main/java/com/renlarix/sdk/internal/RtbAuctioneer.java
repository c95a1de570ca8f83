/*
 * Runs one OpenRTB auction for a placement. startAuction sends one bid request per endpoint, and
 * createRtbRequestJsonBody builds each body from app, device, location, user, privacy and
 * impression data. The ad exchange service's success and failure callbacks update shared state: a
 * list of valid responses, a completed-request counter and a failure reason code. When the counter
 * reaches the endpoint count, the highest-priced bid across all kept responses goes to the
 * listener together with the reason code. destroy cancels waiting requests and makes any later
 * callback return without effect; startAuction must run before any callback because it creates the
 * list and resets the counters.
 */
package com.renlarix.sdk.internal;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.iab.omid.library.renlarix.adsession.Partner;
import com.renlarix.sdk.LocationService;
import com.renlarix.sdk.RenlaRix;
import com.renlarix.sdk.RenlaRixSettings;
import com.renlarix.sdk.RenlaRixTargetingData;
import com.renlarix.sdk.SensorService;
import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.Utils;
import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.config.ObservableConfigKey;
import com.renlarix.sdk.http.AdExchangeService;
import com.renlarix.sdk.http.AdExchangeServiceFactory;
import com.renlarix.sdk.http.HttpResponseData;
import com.renlarix.sdk.identity.ExtendedUserIdService;
import com.renlarix.sdk.internal.repository.AdRepository;
import com.renlarix.sdk.mraid.MraidAdRenderer;
import com.renlarix.sdk.omid.OmidService;
import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences;
import com.renlarix.sdk.privacy.PrivacyPrefsDefaultsResolver;
import com.renlarix.sdk.rtb.ApiFramework;
import com.renlarix.sdk.rtb.DeviceType;
import com.renlarix.sdk.rtb.DisplayManager;
import com.renlarix.sdk.rtb.ImpInterstitial;
import com.renlarix.sdk.rtb.ImpSecure;
import com.renlarix.sdk.rtb.ImpVideoPlaybackMethod;
import com.renlarix.sdk.rtb.LocationType;
import com.renlarix.sdk.rtb.Protocol;
import com.renlarix.sdk.rtb.RegsCoppa;
import com.renlarix.sdk.rtb.RegsGdpr;
import com.renlarix.sdk.telemetry.TelemetryAction;
import com.renlarix.sdk.telemetry.TelemetryActionFactory;
import com.renlarix.sdk.telemetry.TelemetryActionParam;
import com.renlarix.sdk.telemetry.TelemetrySdkActionType;
import com.renlarix.sdk.telemetry.TelemetrySdkParamType;
import com.renlarix.sdk.user.Gender;
import com.renlarix.sdk.vast.VastAdRenderer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtbAuctioneer {
  /**
   * Taken from the repository at construction and used for the package name and for the location
   * and pressure lookups, and passed to the exchange service with every request.
   */
  @NonNull private final Context context;

  private RtbPlacement placement;
  private AdRepository adRepository;
  private AuctionListener listener;

  /**
   * Holds only responses whose isValid() was true, in the order their callbacks arrived. It is
   * recreated by each startAuction, so a restart discards earlier results.
   */
  private List<RtbResponse> responses;
  /**
   * Set from the endpoint count. With zero endpoints no request is sent, no callback arrives, and
   * the listener is never called.
   */
  private int totalRequests;
  private int completedRequests;

  // 0 = none, 1 = empty response, 2 = connection error
  private int responseFailureReason = 0;

  /**
   * Set once by destroy. Both callbacks check it first, so a response arriving afterwards neither
   * counts toward completion nor reaches the listener.
   */
  private boolean destroyed;

  /**
   * Package-private and non-final. It comes from the factory in the constructor and is used both
   * to send requests and to cancel them in destroy.
   */
  AdExchangeService adExchangeService;

  /**
   * Reads the context from adRepository, so the repository must be non-null. No request is sent
   * until startAuction.
   */
  public RtbAuctioneer(
      RtbPlacement placement,
      AdRepository adRepository,
      AuctionListener listener) throws Throwable {
    this.placement = placement;
    this.adRepository = adRepository;
    this.listener = listener;

    this.context = adRepository.getContext();
    this.adExchangeService = AdExchangeServiceFactory.getAdExchangeService();
  }

  public void startAuction() throws Throwable {
    responses = new ArrayList<>();
    completedRequests = 0;
    // Requires placement.endpoints to be non-null, which holds only after RtbPlacement parsed its
    // endpoints; the counters are reset here so a reused auctioneer starts from zero.
    totalRequests = placement.endpoints.size();

    for (RtbPlacement.RtbEndpoint rtbEndpoint : placement.endpoints) {
      // The URL is rewritten in place on the shared endpoint, so the spoof parameter is added
      // only when the stored URL does not carry it yet.
      if (RenlaRixSettings.isSpoofMode() && Uri.parse(rtbEndpoint.url).getQueryParameter("spoof") == null) {
        Uri spoofedUri =
            Uri.parse(rtbEndpoint.url).buildUpon().appendQueryParameter("spoof", "1").build();

        rtbEndpoint.url = spoofedUri.toString();
      }

      scheduleRtbEndpointRequest(rtbEndpoint);
    }
  }

  /**
   * The body is built before the call, because Java evaluates arguments first, so telemetryExtras
   * is already filled by createRtbRequestJsonBody when sendOpenRtbRequest receives it. Each lambda
   * captures its endpoint so the result is tied back to it.
   */
  void scheduleRtbEndpointRequest(RtbPlacement.RtbEndpoint rtbEndpoint) throws Throwable {
    RenlaRix.logDebug("Send RTB request to endpoint: " + rtbEndpoint.getUrl());

    List<TelemetryActionParam> telemetryExtras = new ArrayList<>();
    adExchangeService.sendOpenRtbRequest(
        context,
        rtbEndpoint,
        createRtbRequestJsonBody(rtbEndpoint, telemetryExtras),
        httpResponseData -> this.onRtbRequestSuccess(rtbEndpoint, httpResponseData),
        httpStatusCode -> this.onRtbRequestFailed(rtbEndpoint, httpStatusCode),
        adRepository.getTelemetryAgent(),
        telemetryExtras);
  }

  /**
   * Parses a non-empty body into an RtbResponse, reports it to telemetry, sends a warning for any
   * parse errors and keeps it when valid. An empty body is reported without a body. In both cases
   * the request is then counted as completed.
   */
  void onRtbRequestSuccess(RtbPlacement.RtbEndpoint rtbEndpoint, HttpResponseData httpResponseData) {
    try {
      if (destroyed) {
        return;
      }
      // The inner try keeps a parse or telemetry failure from skipping onSingleRequestComplete, so
      // the counter still reaches totalRequests and the listener is still called.
      try {
        RenlaRix.logDebug("Bid Response: " + httpResponseData.getBody());

        List<TelemetryActionParam> params = new ArrayList<>();
        adRepository.getAdLoadingConfig().fillTelemetryExtras(params);

        if (httpResponseData != null && !httpResponseData.getBody().isEmpty()) {
          RtbResponse rtbResponse =
              new RtbResponse(rtbEndpoint, httpResponseData.getBody(), params);
          TelemetryAction action =
              TelemetryActionFactory.createHttpResponseAction(
                  this,
                  TelemetrySdkActionType.RTB_BID_RESPONSE_RECEIVED,
                  httpResponseData.getTelemetryRequestAction(),
                  httpResponseData.getStatusCode(),
                  httpResponseData.getBody(),
                  params);
          adRepository.getTelemetryAgent().onAction(action);

          // This warning is sent on its own, apart from the isValid() check below, which alone
          // decides whether the response is kept.
          if (!rtbResponse.errors.isEmpty()) {
            params = new ArrayList<>();
            params.add(
                new TelemetryActionParam(
                    TelemetrySdkParamType.REASON,
                    "Parse Error: " + String.join(", ", rtbResponse.errors),
                    true));
            action =
                TelemetryActionFactory.createWarnAction(
                    this, TelemetrySdkActionType.RTB_INELIGIBLE_RESPONSE, params);
            adRepository.getTelemetryAgent().onAction(action);
          }

          if (rtbResponse.isValid()) {
            responses.add(rtbResponse);
          }

          // Code 2 (connection error) is never lowered here. Otherwise any non-empty body sets 1,
          // even when a valid response was just kept, so the listener can receive 1 together with
          // a non-null winning bid.
          if (responseFailureReason != 2) {
            responseFailureReason = 1;
          }
        } else {
          TelemetryAction action =
              TelemetryActionFactory.createHttpResponseAction(
                  this,
                  TelemetrySdkActionType.RTB_BID_RESPONSE_RECEIVED,
                  httpResponseData.getTelemetryRequestAction(),
                  httpResponseData.getStatusCode(),
                  null,
                  null);
          adRepository.getTelemetryAgent().onAction(action);

          // Only raises 0 to 1. For example, if endpoint A fails (2) and then B returns an empty
          // body, the reason stays 2.
          if (responseFailureReason == 0) {
            responseFailureReason = 1;
          }
        }
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }

      // Runs whether or not the body was usable, so each delivered response counts exactly once.
      onSingleRequestComplete();
    } catch (Throwable e) {
      // Also catches exceptions thrown by the listener inside onSingleRequestComplete, so they do
      // not travel back into the exchange service's callback.
      StabilityHelper.logException(this, e);
    }
  }

  /**
   * A statusCode above zero is logged as an HTTP status; zero or negative values are not logged.
   * The reason is always set to 2, and no later success lowers it.
   */
  void onRtbRequestFailed(RtbPlacement.RtbEndpoint rtbEndpoint, int statusCode) {
    try {
      if (destroyed) {
        return;
      }
      if (statusCode > 0) {
        RenlaRix.logError("Bid Response HTTP status code: " + statusCode);
      }

      responseFailureReason = 2;

      onSingleRequestComplete();
    } catch (Throwable e) {
      StabilityHelper.logException(this, e);
    }
  }

  /**
   * Because the test is equality, the winner is chosen once, when the last callback arrives. With
   * three endpoints the listener is called on the third completion, whatever the mix of successes
   * and failures.
   */
  void onSingleRequestComplete() throws Throwable {
    completedRequests++;

    if (completedRequests == totalRequests) {
      // Null when no kept response yields a bid; the listener then gets null with the current
      // failure reason.
      RtbResponse.RtbBid winningBid = getBidWithHighestPrice();
      if (winningBid != null) {
        // Adds the loading-config extras to the list the bid returns before sending the debug
        // action for the winner.
        List<TelemetryActionParam> extras = winningBid.getTelemetryExtras();
        adRepository.getAdLoadingConfig().fillTelemetryExtras(extras);

        TelemetryAction action =
            TelemetryActionFactory.createDebugAction(
                this, TelemetrySdkActionType.RTB_WINING_BID_SELECTED, extras);
        adRepository.getTelemetryAgent().onAction(action);
      }

      // The reason code is passed even when a bid won, so the listener must not read a non-zero
      // code as meaning there is no bid.
      listener.onAuctionComplete(this, winningBid, responseFailureReason);
    }
  }

  /**
   * Calling it again does nothing. Any exception from cancelling is printed and swallowed, so that
   * step never makes destroy throw.
   */
  public void destroy() throws Throwable {
    if (destroyed) {
      return;
    }

    destroyed = true;

    if (adExchangeService != null) {
      try {
        adExchangeService.cancelAllAwaitingRequests();
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
  }

  /**
   * Walks the kept responses in the order they were added, takes each one's own best bid, and
   * replaces the current maximum only on a strictly higher price. For best prices 1.5, 2.0 and
   * 2.0, the 2.0 from the second response wins and ties keep the earlier one.
   */
  private RtbResponse.RtbBid getBidWithHighestPrice() throws Throwable {
    RtbResponse.RtbBid maxPriceBid = null;

    for (RtbResponse response : responses) {
      RtbResponse.RtbBid currentMaxPriceBid = response.getBidWithHighestPrice();

      if (currentMaxPriceBid != null) {
        if (maxPriceBid == null || currentMaxPriceBid.getPrice() > maxPriceBid.getPrice()) {
          maxPriceBid = currentMaxPriceBid;
        }
      }
    }

    return maxPriceBid;
  }

  /**
   * Builds the OpenRTB body and, as a side effect, fills telemetryExtras with the loading-config
   * extras, media types, request id, test mode and ad size. Any exception is printed and
   * swallowed, leaving requestJson at its initial value, which is still logged and returned as the
   * body.
   */
  private String createRtbRequestJsonBody(
      RtbPlacement.RtbEndpoint rtbEndpoint, List<TelemetryActionParam> telemetryExtras)
      throws Throwable {
    String requestJson = "";

    try {
      adRepository.getAdLoadingConfig().fillTelemetryExtras(telemetryExtras);

      telemetryExtras.add(
          new TelemetryActionParam(
              TelemetrySdkParamType.MEDIA_TYPES,
              String.join(",", rtbEndpoint.getMediaTypesNames()),
              true));

      // Supported API Frameworks.
      JSONArray supportedApiFrameworksJson = new JSONArray();
      // Built once here and reused by both the banner and the video objects.
      List<ApiFramework> supportedApiFrameworks = MraidAdRenderer.getSupportedApiFrameworks();
      for (ApiFramework apiFramework : supportedApiFrameworks) {
        supportedApiFrameworksJson.put(apiFramework.getValue());
      }

      // Supported protocols.
      JSONArray supportedProtocolsJson = new JSONArray();
      List<Protocol> supportedProtocols = VastAdRenderer.getSupportedProtocols();
      for (Protocol protocol : supportedProtocols) {
        supportedProtocolsJson.put(protocol.getValue());
      }

      // Request.
      JSONObject requestJsonObject = new JSONObject();

      // Request -> ID
      String requestId = Utils.getUniqueId();
      // A new id on each call, also recorded in telemetryExtras so the telemetry for this request
      // carries the same id.
      requestJsonObject.put("id", requestId);
      telemetryExtras.add(new TelemetryActionParam(TelemetrySdkParamType.RTB_REQUEST_ID, requestId, true));

      // Request -> App
      JSONObject appJsonObject = new JSONObject();
      appJsonObject.put("bundle", context.getPackageName());
      appJsonObject.put("name", RenlaRixSettings.getAppName());
      appJsonObject.put("ver", RenlaRixSettings.getAppVersionName());

      // Request -> App -> Publisher
      JSONObject publisherJsonObject = new JSONObject();
      // The concatenation always yields a string, so a numeric id is sent as text and a null id
      // becomes the text "null".
      publisherJsonObject.put("id", placement.getPublisherId() + "");

      // Request -> App -> Publisher (continue)
      appJsonObject.put("publisher", publisherJsonObject);

      // Request -> App (continue)
      requestJsonObject.put("app", appJsonObject);

      // Request (continue)
      requestJsonObject.put("test", adRepository.getAdLoadingConfig().isTestMode() ? 1 : 0);

      telemetryExtras.add(
          new TelemetryActionParam(
              TelemetrySdkParamType.TEST_MODE,
              String.valueOf(adRepository.getAdLoadingConfig().isTestMode()),
              true));

      // Request -> Device
      JSONObject deviceJsonObject = new JSONObject();
      deviceJsonObject.put("ifa", RenlaRixSettings.getAdvertisingId());
      // The same limit-tracking flag also decides below whether any geo data is sent.
      deviceJsonObject.put("lmt", RenlaRixSettings.isLimitTrackingEnabled() ? 1 : 0);
      deviceJsonObject.put("ua", RenlaRixSettings.getUserAgent());
      deviceJsonObject.put("ip", RenlaRixSettings.getDeviceIp());

      String deviceLanguage = RenlaRixSettings.getDeviceLanguage();
      if (deviceLanguage != null) {
        deviceJsonObject.put("language", deviceLanguage);
      }

      DeviceType deviceType = DeviceType.PHONE;
      if (RenlaRixSettings.isTabletDevice()) {
        deviceType = DeviceType.TABLET;
      }
      // Only the phone and tablet values are ever sent.
      deviceJsonObject.put("devicetype", deviceType.getValue());

      // Request -> Device (screen size)
      int[] deviceScreenSize = Utils.getDeviceScreenSize();
      // Index 0 is taken as the width and index 1 as the height of the screen-size array.
      deviceJsonObject.put("w", deviceScreenSize[0]);
      deviceJsonObject.put("h", deviceScreenSize[1]);

      // Request -> Device -> Geo
      if (!RenlaRixSettings.isLimitTrackingEnabled()) {
        // Geo is sent only when tracking is not limited and a last known location exists;
        // otherwise device has no geo key.
        Location location = LocationService.getLastKnownLocation(this.context);
        if (location != null) {
          JSONObject geoJsonObject = new JSONObject();
          // Cast to float, so the coordinates are sent with float rather than double precision.
          geoJsonObject.put("lat", (float) location.getLatitude());
          geoJsonObject.put("lon", (float) location.getLongitude());
          geoJsonObject.put("type", LocationType.GPS_LOCATION_SERVICES.getValue());

          // Request -> Device -> Geo -> Ext
          JSONObject geoExtJsonObject = new JSONObject();

          // Request -> Device -> Geo -> Ext -> RenlaRix
          JSONObject renlarixJsonObject = new JSONObject();

          // ext.mf is attached only when altitude or pressure is available, so no empty ext object
          // is sent.
          boolean hasExt = false;

          if (location.hasAltitude()) {
            hasExt = true;
            renlarixJsonObject.put("altitude", (float) location.getAltitude());
          }

          Float pressure = SensorService.getLastPressure(context);
          if (pressure != null) {
            hasExt = true;
            renlarixJsonObject.put("pressure", pressure.floatValue());
          }

          if (hasExt) {
            geoExtJsonObject.put("mf", renlarixJsonObject);
            geoJsonObject.put("ext", geoExtJsonObject);
          }

          // Request -> Device -> Geo (continue)
          deviceJsonObject.put("geo", geoJsonObject);
        }
      }

      // Request -> Device (continue)
      requestJsonObject.put("device", deviceJsonObject);

      // Request -> User
      JSONObject userJsonObject = new JSONObject();

      // Runs before RenlaRix.getPrivacyPreferences() is read below, which supplies the consent,
      // COPPA, GDPR, US privacy and GPP values.
      PrivacyPrefsDefaultsResolver.resolveDefaults(context);

      RenlaRixPrivacyPreferences renlaRixPrivacyPreferences =
          RenlaRix.getPrivacyPreferences();
      String iabConsentString = renlaRixPrivacyPreferences.getIabConsentString();
      if (iabConsentString != null) {
        // Request -> User -> Ext
        JSONObject userExtJsonObject = new JSONObject();

        // Request -> User -> Ext (continue)
        userExtJsonObject.put("consent", iabConsentString);

        // Request -> User (continue)
        userJsonObject.put("ext", userExtJsonObject);
      }

      // Request -> User (yob)
      int yearOfBirth = RenlaRixTargetingData.getYearOfBirth();
      // Zero or negative years are left out.
      if (yearOfBirth > 0) {
        userJsonObject.put("yob", yearOfBirth);
      }

      // Request -> User (gender)
      Gender gender = RenlaRixTargetingData.getGender();
      if (gender != Gender.UNKNOWN) {
        userJsonObject.put("gender", gender.getValue());
      }

      // The user object is omitted entirely when consent, yob and gender are all absent.
      if (userJsonObject.length() > 0) {
        requestJsonObject.put("user", userJsonObject);
      }

      // Request -> Regs
      JSONObject regsJsonObject = new JSONObject();

      RegsCoppa regsCoppa = RegsCoppa.NO;
      if (renlaRixPrivacyPreferences.isSubjectToCoppa()) {
        regsCoppa = RegsCoppa.YES;
      }
      // regs is always sent with coppa and ext.gdpr, which default to NO when the preferences do
      // not say YES.
      regsJsonObject.put("coppa", regsCoppa.getValue());

      // Request -> Regs -> Ext
      JSONObject regsExtJsonObject = new JSONObject();

      // Request -> Regs -> Ext (continue)
      RegsGdpr regsGdpr = RegsGdpr.NO;
      if (renlaRixPrivacyPreferences.isSubjectToGdpr()) {
        regsGdpr = RegsGdpr.YES;
      }

      regsExtJsonObject.put("gdpr", regsGdpr.getValue());

      String usPrivacy = renlaRixPrivacyPreferences.getUsPrivacyConsentString();
      if (usPrivacy != null) {
        regsExtJsonObject.put("us_privacy", usPrivacy);
      }

      String gppConsentString = renlaRixPrivacyPreferences.getGppConsentString();
      if (gppConsentString != null) {
        regsExtJsonObject.put("gpp", gppConsentString);
      }

      // Request -> Regs (continue)
      regsJsonObject.put("ext", regsExtJsonObject);

      // Request -> Regs (continue)
      requestJsonObject.put("regs", regsJsonObject);

      // Request -> Imp
      JSONObject impJsonObject = new JSONObject();

      // Request -> Imp -> TagID
      impJsonObject.put("tagid", rtbEndpoint.tagId);

      // Request -> Imp -> ID
      impJsonObject.put("id", "1");

      // Request -> Imp -> Video
      if (rtbEndpoint.hasVideoMediaType()) {
        // An endpoint may request both video and banner. Each builder adds its own AD_SIZE
        // telemetry entry, so such an endpoint yields two.
        impJsonObject.put(
            "video",
            createVideoObject(telemetryExtras, supportedApiFrameworksJson, supportedProtocolsJson));
      }

      // Request -> Imp -> Banner
      if (rtbEndpoint.hasBannerMediaType()) {
        impJsonObject.put(
            "banner", createBannerObject(telemetryExtras, supportedApiFrameworksJson));
      }

      // Request -> Imp -> Native
      if (rtbEndpoint.hasNativeMediaType()) {
        // Native is sent as the number 1, not as an object.
        impJsonObject.put("native", 1);
      }

      // Request -> Imp (continue)
      ImpInterstitial impInterstitialValue = ImpInterstitial.NOT_INTERSTITIAL;
      // The same fullscreen flag makes createBannerObject send a 1x1 banner size.
      if (adRepository.getAdLoadingConfig().isFullscreen()) {
        impInterstitialValue = ImpInterstitial.INTERSTITIAL_OR_FULLSCREEN;
      }
      impJsonObject.put("instl", impInterstitialValue.getValue());

      // Request -> Imp (continue)
      impJsonObject.put("secure", ImpSecure.SECURE.getValue());

      // Request -> Imp (continue)
      impJsonObject.put("displaymanager", DisplayManager.MFX.getValue());

      // Request -> Imp (continue)
      impJsonObject.put("displaymanagerver", RenlaRix.getSdkVersion());

      // Request -> Imp (continue) -> Ext
      JSONObject impExtJsonObject = new JSONObject();

      // Request -> Imp -> Ext -> RenlaRix Custom Data
      JSONObject impExtRenlaRixJsonObject = new JSONObject();
      // Looked up per tag id, so only placements with a configured test id get this field.
      String testCeltraId = RenlaRixSettings.getTestCeltraIdForPlacement(rtbEndpoint.tagId);
      if (testCeltraId != null) {
        impExtRenlaRixJsonObject.put("celtratestid", testCeltraId);
      }

      // The module and adapter pairs are each added only when both the name and the version are
      // non-null; a name without a version sends neither.
      if (RenlaRixSettings.getSdkModuleName() != null
          && RenlaRixSettings.getSdkModuleVersion() != null) {
        impExtRenlaRixJsonObject.put("module", RenlaRixSettings.getSdkModuleName());
        impExtRenlaRixJsonObject.put("modulever", RenlaRixSettings.getSdkModuleVersion());
      }
      if (RenlaRixSettings.getSdkAdapterName() != null
          && RenlaRixSettings.getSdkAdapterVersion() != null) {
        impExtRenlaRixJsonObject.put("adapter", RenlaRixSettings.getSdkAdapterName());
        impExtRenlaRixJsonObject.put("adapterver", RenlaRixSettings.getSdkAdapterVersion());
      }

      // ext is attached only when at least one custom field was set.
      if (impExtRenlaRixJsonObject.length() > 0) {
        impExtJsonObject.put("mf", impExtRenlaRixJsonObject);
        impJsonObject.put("ext", impExtJsonObject);
      }

      // Request -> Imp (continue)
      JSONArray impArrayJson = new JSONArray();
      // The request always holds exactly one impression, whose id is "1".
      impArrayJson.put(impJsonObject);

      // Request -> Imp (continue)

      requestJsonObject.put("imp", impArrayJson);

      // Request -> Source
      JSONObject sourceJsonObject = new JSONObject();
      // If this returns null, the getName call throws, and the outer catch leaves the body at its
      // initial value.
      Partner omidPartner = OmidService.getOmidPartner();

      // Request -> Source -> Ext
      JSONObject extJsonObject = new JSONObject();
      // Request -> Source -> Ext -> omidpn
      extJsonObject.put("omidpn", omidPartner.getName());

      // Request -> Source -> Ext -> omidpv
      extJsonObject.put("omidpv", omidPartner.getVersion());

      // Request -> Source (continue)
      sourceJsonObject.put("ext", extJsonObject);

      requestJsonObject.put("source", sourceJsonObject);

      // Called on the finished object just before serialization, so whatever it adds is part of
      // the sent body.
      ExtendedUserIdService.includeIdsToRtbRequest(requestJsonObject);

      // Done.
      requestJson = requestJsonObject.toString();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }

    // Also logs after a failure, showing the empty initial value.
    RenlaRix.logDebug("Bid Request: " + requestJson);

    return requestJson;
  }

  /**
   * Sends a single format entry. A fullscreen load sends 1x1 in place of the configured size, so
   * 320x50 becomes 1x1, and the AD_SIZE telemetry records the size actually sent.
   */
  @NonNull
  private JSONObject createBannerObject(
      List<TelemetryActionParam> telemetryExtras, JSONArray supportedApiFrameworksJson)
      throws JSONException {
    JSONObject banner = new JSONObject();

    // Request -> Imp -> Banner
    JSONObject bannerFormatJsonObject = new JSONObject();
    int w = adRepository.getAdLoadingConfig().getAdWidth();
    int h = adRepository.getAdLoadingConfig().getAdHeight();

    if (adRepository.getAdLoadingConfig().isFullscreen()) {
      w = 1;
      h = 1;
    }

    bannerFormatJsonObject.put("w", w);
    bannerFormatJsonObject.put("h", h);

    telemetryExtras.add(
        new TelemetryActionParam(TelemetrySdkParamType.AD_SIZE, w + "x" + h, true));

    // Request -> Imp -> Banner (continue)
    banner.put("api", supportedApiFrameworksJson);

    // Request -> Imp -> Banner -> Format
    JSONArray bannerFormatsArrayJson = new JSONArray();
    bannerFormatsArrayJson.put(bannerFormatJsonObject);

    // Request -> Imp -> Banner (continue)
    banner.put("format", bannerFormatsArrayJson);

    return banner;
  }

  /**
   * Always sends a 1x1 size and a single playback method. Rewarded loads also add skip and, when
   * configured, skipmin in seconds.
   */
  @NonNull
  private JSONObject createVideoObject(
      List<TelemetryActionParam> telemetryExtras, JSONArray supportedApiFrameworksJson, JSONArray supportedProtocolsJson)
      throws Throwable {
    JSONObject video = new JSONObject();

    // Request -> Imp -> Video
    video.put("w", 1);
    video.put("h", 1);
    telemetryExtras.add(new TelemetryActionParam(TelemetrySdkParamType.AD_SIZE, "1x1", true));

    // Request -> Imp -> Video (continue)
    video.put("api", supportedApiFrameworksJson);

    // Request -> Imp -> Video (continue)
    video.put("protocols", supportedProtocolsJson);

    // Request -> Imp -> Video -> Playback Methods
    ObservableConfig observableConfig = adRepository.getAdLoadingConfig().getObservable();
    boolean autoPlayMuted = false;
    JSONArray playbackMethodsArrayJson = new JSONArray();

    // When the observable config is null or has no MUTED value, autoPlayMuted stays false and the
    // sound-on method is sent.
    if (observableConfig != null && observableConfig.hasValue(ObservableConfigKey.MUTED)) {
      autoPlayMuted = observableConfig.getBooleanValue(ObservableConfigKey.MUTED);
    }

    if (autoPlayMuted) {
      playbackMethodsArrayJson.put(ImpVideoPlaybackMethod.ON_PAGE_LOAD_WITH_SOUND_OFF.getValue());
    } else {
      playbackMethodsArrayJson.put(ImpVideoPlaybackMethod.ON_PAGE_LOAD_WITH_SOUND_ON.getValue());
    }

    // Request -> Imp -> Video (continue)
    video.put("playbackmethod", playbackMethodsArrayJson);

    // Request -> Imp -> Video (continue)
    if (adRepository.getAdLoadingConfig().isRewarded()) {
      // Only rewarded loads are marked skippable.
      video.put("skip", 1);

      if (observableConfig != null
          && observableConfig.hasValue(ObservableConfigKey.MAX_CLOSE_BUTTON_DELAY)) {
        long delayInMs =
            observableConfig.getLongValue(ObservableConfigKey.MAX_CLOSE_BUTTON_DELAY, -1L);
        // The -1 default means no usable value. Otherwise milliseconds become seconds, so 2500
        // becomes 2.5 and 0 becomes 0.0.
        if (delayInMs > -1) {
          video.put("skipmin", delayInMs / 1000f);
        }
      }
    }

    return video;
  }

  public RtbPlacement getPlacement() {
    return placement;
  }

  public AdRepository getAdRepository() {
    return adRepository;
  }

  /**
   * Called once per auction. winningBid may be null, and responseFailureReason is 0, 1 or 2 as set
   * by the request callbacks.
   */
  public interface AuctionListener {
    void onAuctionComplete(
        RtbAuctioneer auctioneer, RtbResponse.RtbBid winningBid, int responseFailureReason)
        throws Throwable;
  }
}
