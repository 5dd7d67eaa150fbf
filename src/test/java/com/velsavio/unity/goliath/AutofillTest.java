/*
 * Checks Autofill's JSON answers for the advertising id and ad-tracking state, which carry an
 * "exception" field beside the value. Robolectric offers no Play services, so live lookups take
 * the failure branch and name GooglePlayServicesNotAvailableException. While enableUseProxies is
 * on, the getters answer from the public proxy fields instead, and the *_proxy_allowed setters
 * fill those fields from a live lookup. @After switches proxies off and calls both unallowed
 * setters so no test inherits another's proxy state.
 */
package com.velsavio.unity.goliath;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AutofillTest
{
    private static final String DEFAULT_ID = "00000000-0000-0000-0000-000000000000";
    private static final String NO_PLAY_SERVICES = "com.google.android.gms.common.GooglePlayServicesNotAvailableException";

    /** Unity calls Autofill off the main thread. */
    private static String offMainThread(Callable<String> call) throws Exception
    {
        // A fresh single-thread executor runs each call. get() blocks until the answer and
        // rethrows a failure wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @After
    public void resetProxies()
    {
        Autofill.disableUseProxies();
        Autofill.setAdvertisingId_proxy_unallowed();
        Autofill.setAdTrackingEnabled_proxy_unallowed();
    }

    @Test
    public void proxiesAnswerWhileSwitchedOnAndAllowedSettersCopyTheLiveFailure() throws Exception
    {
        // Autofill reads its activity from this static field.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Autofill.enableUseProxies();
        Autofill.advertisingId_proxy = "proxy-id";
        Autofill.adTrackingEnabled_proxy = true;

        assertEquals("{ \"advertisingId\" : \"proxy-id\", \"exception\" : \"\" } ", offMainThread(Autofill::getAdvertisingId));
        assertEquals("{ \"adTrackingState\" : \"enabled\", \"exception\" : \"\" } ", offMainThread(Autofill::isAdTrackingEnabled));

        // Without Play services the allowed setters store what a failure gives.
        offMainThread(() -> { Autofill.setAdvertisingId_proxy_allowed(); Autofill.setAdTrackingEnabled_proxy_allowed(); return null; });
        // The failed lookup stores DEFAULT_ID and a tracking state that the proxy reports as
        // "disabled" rather than "exception".
        assertEquals(DEFAULT_ID, Autofill.advertisingId_proxy);
        assertEquals("{ \"adTrackingState\" : \"disabled\", \"exception\" : \"\" } ", offMainThread(Autofill::isAdTrackingEnabled));

        // With proxies off, the same getter goes live again and reports the failure.
        Autofill.disableUseProxies();
        assertEquals("{ \"advertisingId\" : \"" + DEFAULT_ID + "\", \"exception\" : \"" + NO_PLAY_SERVICES + "\" } ",
                offMainThread(Autofill::getAdvertisingId));
    }

    @Test
    public void liveCallsWithoutPlayServicesAnswerTheFailureBranch() throws Exception
    {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals("{ \"advertisingId\" : \"" + DEFAULT_ID + "\", \"exception\" : \"" + NO_PLAY_SERVICES + "\" } ",
                offMainThread(Autofill::getAdvertisingId));
        assertEquals("{ \"adTrackingState\" : \"exception\", \"exception\" : \"" + NO_PLAY_SERVICES + "\" } ",
                offMainThread(Autofill::isAdTrackingEnabled));
    }
}
