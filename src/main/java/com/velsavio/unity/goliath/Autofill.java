/*
 * Gives Unity the Google advertising ID and a derived ad-tracking state as small JSON strings. The
 * values come live from AdvertisingIdClient, or from the static proxy fields when useProxies is
 * set. The *_allowed methods fill the proxies with a live lookup; the *_unallowed methods reset
 * them to defaultAdvertisingId or false.
 */
package com.velsavio.unity.goliath;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

public class Autofill
{
  public static boolean useProxies = false;
  public static boolean adTrackingEnabled_proxy = false;
  public static String advertisingId_proxy = "00000000-0000-0000-0000-000000000000";
  private static String defaultAdvertisingId = "00000000-0000-0000-0000-000000000000";

  /**
   * Values are inserted verbatim; ("advertisingId","abc","") gives { "advertisingId" : "abc",
   * "exception" : "" } with a trailing space.
   */
  private static String buildJsonResponse(String key, String value, String exception)
  {
    return String.format("{ \"%s\" : \"%s\", \"exception\" : \"%s\" } ", key, value, exception);
  }

  public static void disableUseProxies()
  {
    useProxies = false;
  }

  public static void enableUseProxies()
  {
    useProxies = true;
  }

  /**
   * The library lookup blocks and throws when called on the main thread; that failure, like any
   * other, returns defaultAdvertisingId with the exception's class name.
   */
  public static String getAdvertisingId()
  {
    if (useProxies) return buildJsonResponse("advertisingId",advertisingId_proxy,"");

    try
    {
      String advId = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity).getId();
      // An empty ID is replaced by defaultAdvertisingId; a null ID throws and takes the catch
      // path.
      if (advId.isEmpty()){
        advId = defaultAdvertisingId;
      }
      return buildJsonResponse("advertisingId", advId, "");
    }
    catch (Exception e)
    {
      Log.w("MUGoliath", "Exception caught when trying to obtain Google Advertising Id");
      e.printStackTrace();
      return buildJsonResponse("advertisingId", defaultAdvertisingId, e.getClass().getName());
    }
  }
  
  /**
   * The state is "disabled" only when the live ID equals defaultAdvertisingId, and "enabled" for
   * any other ID. The value "exception" is returned on failure.
   */
  public static String isAdTrackingEnabled()
  {
    if (useProxies){
        return buildJsonResponse("adTrackingState", (adTrackingEnabled_proxy ? "enabled" : "disabled"), "");
    }

    try
    {
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
      String adId = adInfo.getId();
      return buildJsonResponse("adTrackingState", (adId.equals(defaultAdvertisingId) ? "disabled" : "enabled"), "");
    }
    catch (Exception e)
    {
      Log.w("MUGoliath", "Exception caught when trying to check isLimitAdTrackingEnabled");
      e.printStackTrace();
      return buildJsonResponse("adTrackingState", "exception", e.getClass().getName());
    }
  }

  /**
   * Uses the same ID comparison as isAdTrackingEnabled; any lookup failure leaves the proxy false.
   */
  public static void setAdTrackingEnabled_proxy_allowed()
  {
    try
    {
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
        String adId = adInfo.getId();
        adTrackingEnabled_proxy = !adId.equals(defaultAdvertisingId);
    }
    catch (Exception e)
    {
        adTrackingEnabled_proxy = false;
    }
  }

  public static void setAdTrackingEnabled_proxy_unallowed()
  {
    adTrackingEnabled_proxy = false;
  }

  /**
   * Any failure stores defaultAdvertisingId instead of a live ID.
   */
  public static void setAdvertisingId_proxy_allowed()
  {
    try
    {
        advertisingId_proxy = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity).getId();
    }
    catch (Exception e)
    {
    	advertisingId_proxy = defaultAdvertisingId;
    }
  }
  
  public static void setAdvertisingId_proxy_unallowed()
  {
    advertisingId_proxy = defaultAdvertisingId;
  }
}
