/*
 * Runs each plug-in entry point once, in the order a game would: the activity, both ANRWatchCat
 * watchers, the consent request answered through its form, the consent reads, then Autofill calls
 * on a thread named UnityMain before and after enableUseProxies. The JUnit test play does the work
 * and main only launches it, so the Robolectric runner supplies the Android classes. Every wait
 * keeps idling the main looper, because posted consent and form work runs nowhere else. A full run
 * ends inside logQuit, so any return from play counts as failure.
 */
package com.velsavio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import com.google.android.ump.ConsentDebugSettings;
import com.tordavan.ANRWatchCat;
import com.unity3d.player.UnityPlayer;
import com.velsavio.bacon.unity.BaconWrapper;
import com.velsavio.bacon.unity.UnityConsentCallback;
import com.velsavio.baconandroidsdk.BaconSDK;
import com.velsavio.unity.goliath.Autofill;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part of a Unity game, under Robolectric, and prints each plug-in call with what
 * came back. The game ends with logQuit, which writes the QUIT report to target/anr-report.json
 * and ends the process with status 0.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(UnityGameExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Reached only when the game did not end through logQuit, which exits with status 0 from
        // inside play, so status 1 here always means the run went wrong.
        System.exit(1);
    }

    private static void print(String line)
    {
        System.out.println(line);
    }

    /** The engine's main loop: runs the UI thread's work until the condition holds. */
    private static void runFramesUntil(BooleanSupplier condition) throws InterruptedException
    {
        // Polls with no deadline, so a condition that never holds waits forever. Each pass runs
        // the tasks queued on Robolectric's main looper, then sleeps 10 ms so other threads can
        // post more.
        while (!condition.getAsBoolean())
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Unity calls Autofill from its own thread, UnityMain. */
    private static void onUnityMain(String call, Callable<String> action) throws InterruptedException
    {
        // A one-slot array, because the lambda may capture only effectively final locals but must
        // hand back a value.
        String[] answer = new String[1];
        Thread unityMain = new Thread(() -> {
            try
            {
                answer[0] = action.call();
            }
            catch (Exception e)
            {
                answer[0] = e.toString();
            }
        }, "UnityMain");
        unityMain.start();
        // Waiting through runFramesUntil instead of join keeps the main looper running, so work
        // the call posts there can finish. isAlive returning false also makes the thread's write
        // to answer visible here.
        runFramesUntil(() -> !unityMain.isAlive());
        print(call + " -> " + answer[0]);
    }

    private static final class ConsentCallback implements UnityConsentCallback
    {
        String result;

        private void answer(String line)
        {
            print("  callback " + line);
            result = line;
        }

        @Override public void onRequestConsentFinished(boolean consentGiven) { answer("onRequestConsentFinished(" + consentGiven + ")"); }
        @Override public void onRequestConsentFailed(int code, String message) { answer("onRequestConsentFailed(" + code + ", " + message + ")"); }
        @Override public void onConsentDialogLoaded() { answer("onConsentDialogLoaded()"); }
        @Override public void onConsentDialogFailed(int code, String message) { answer("onConsentDialogFailed(" + code + ", " + message + ")"); }
        @Override public void onManageConsentFinished(boolean consentGiven) { answer("onManageConsentFinished(" + consentGiven + ")"); }
        @Override public void onManageConsentFailed(int code, String message) { answer("onManageConsentFailed(" + code + ", " + message + ")"); }
    }

    @Test
    public void play() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        print("game started: UnityPlayer.currentActivity = " + activity.getClass().getName());

        String reportPath = new File("target", "anr-report.json").getAbsolutePath();
        // initAnr comes first because logQuit writes no report before it, so the QUIT report at
        // the end depends on this call. Both watchers write to the same report file.
        ANRWatchCat.initAnr(30, 1, 1, 32, 0, 0, 1, reportPath, "2.38");
        ANRWatchCat.initJUE(1, 32, 0, 0, 1, reportPath, "2.38");
        ANRWatchCat.enable(1);
        ANRWatchCat.setInfo("main menu");
        ANRWatchCat.setFlags(4);
        print("ANRWatchCat.initAnr, initJUE, enable(1), setInfo(\"main menu\"), setFlags(4): report file " + reportPath);

        ConsentCallback callback = new ConsentCallback();
        // A consent call made before setup fails with code 5, as BaconWrapperTest shows.
        BaconWrapper.setup(false);
        print("BaconWrapper.setup(false)");
        BaconWrapper.setTestDeviceGeography(activity, ConsentDebugSettings.DEBUG_GEOGRAPHY_EEA);
        print("BaconWrapper.setTestDeviceGeography(EEA)");
        BaconWrapper.requestConsentIfRequired(activity, callback);
        print("BaconWrapper.requestConsentIfRequired()");
        // Either a form appears, or the request finishes without one when consent is not required;
        // waiting only for the dialog would hang in the second case.
        runFramesUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || callback.result != null);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        if (form != null)
        {
            Button consent = form.getButton(AlertDialog.BUTTON_POSITIVE);
            print("  player answers the form: \"" + consent.getText() + "\"");
            consent.performClick();
        }
        runFramesUntil(() -> callback.result != null);
        // After an EEA consent the tests read status 3, privacy options status 2 and consent value
        // true.
        print("BaconWrapper.getConsentStatus() -> " + BaconWrapper.getConsentStatus(activity));
        print("BaconWrapper.getPrivacyOptionsRequirementStatus() -> " + BaconWrapper.getPrivacyOptionsRequirementStatus(activity));
        print("BaconWrapper.getConsentValue() -> " + BaconWrapper.getConsentValue(activity));
        print("BaconWrapper.getEncodedTCString() -> " + BaconWrapper.getEncodedTCString(activity));
        print("BaconWrapper.getConsentMode() -> " + BaconWrapper.getConsentMode(activity));

        onUnityMain("Autofill.getAdvertisingId()", Autofill::getAdvertisingId);
        onUnityMain("Autofill.isAdTrackingEnabled()", Autofill::isAdTrackingEnabled);
        onUnityMain("Autofill.setAdvertisingId_proxy_allowed(), setAdTrackingEnabled_proxy_allowed()", () -> {
            Autofill.setAdvertisingId_proxy_allowed();
            Autofill.setAdTrackingEnabled_proxy_allowed();
            return "stored";
        });
        // Called on the main thread between two identical rounds of reads, so the output shows
        // what enableUseProxies changes.
        Autofill.enableUseProxies();
        print("Autofill.enableUseProxies()");
        onUnityMain("Autofill.getAdvertisingId()", Autofill::getAdvertisingId);
        onUnityMain("Autofill.isAdTrackingEnabled()", Autofill::isAdTrackingEnabled);

        print("ANRWatchCat.logQuit(0): the game ends; QUIT report in " + reportPath);
        ANRWatchCat.logQuit(0);
        // Reached only if logQuit returns; the error fails play, which main prints before exiting
        // with status 1.
        throw new AssertionError("logQuit returned instead of ending the game");
    }
}
