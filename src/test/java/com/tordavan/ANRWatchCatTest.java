/*
 * Exercises ANRWatchCat's watchdog, quit path and exception watcher under Robolectric, where
 * ending the app would end the test JVM. ExitTrap turns each exit into a SecurityException and a
 * latch, so a test can assert that the app ended, with status 0, and keep going. Each test writes
 * its report into its own temporary file and reads it back as text. Once gameActivity has
 * registered a launcher entry, relaunches appear in Robolectric's queue of started activities.
 * setUp and tearDown reset the static state shared across tests.
 */
package com.tordavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ANRWatchCatTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ExitTrap exitTrap = new ExitTrap();
    /**
     * The exception watcher replaces the process-wide default handler; tearDown puts this one back
     * so later tests do not inherit it.
     */
    private Thread.UncaughtExceptionHandler savedHandler;
    private String reportPath;

    /** Keeps the test JVM alive when the code ends the app: an exit is recorded and refused. */
    private static final class ExitTrap extends SecurityManager
    {
        final CountDownLatch exited = new CountDownLatch(1);

        @Override
        public void checkPermission(Permission perm)
        {
        }

        @Override
        public void checkPermission(Permission perm, Object context)
        {
        }

        @Override
        public void checkExit(int status)
        {
            // A nonzero status throws before the countdown, so a test waiting on exited times out
            // instead of passing. The exit may come from a background thread, where a failed
            // assertion alone would not fail the test.
            assertEquals(0, status);
            exited.countDown();
            // Throwing is what makes System.exit return; the caller receives this
            // SecurityException, which the logQuit tests expect through assertThrows.
            throw new SecurityException("exit(" + status + ")");
        }
    }

    @Before
    public void setUp()
    {
        // Unity's player starts before any plug-in call, loading the engine's native side.
        UnityPlayer.currentActivity = null;
        ANRWatchCat.anrInstance = null;
        ANRWatchCat.ueInstance = null;
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        reportPath = new File(folder.getRoot(), "report.json").getPath();
        System.setSecurityManager(exitTrap);
    }

    @After
    public void tearDown()
    {
        // Removed first, so the test runner can exit normally once the tests are done.
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    private String report() throws Exception
    {
        return new String(Files.readAllBytes(new File(reportPath).toPath()));
    }

    private static void awaitIdling(BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Lets the package manager give a launch intent, so a relaunch shows as a started activity. */
    private static Activity gameActivity()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = activity.getPackageName();
        launcher.activityInfo.name = Activity.class.getName();
        // ACTION_MAIN with CATEGORY_LAUNCHER for this package is the launcher query
        // PackageManager.getLaunchIntentForPackage makes; Robolectric answers it only from entries
        // registered like this one.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(main, launcher);
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    private static Intent relaunch()
    {
        // Pops the oldest started activity, or null when none is left, so each relaunch can be
        // seen only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Instrumentation mode runs the main looper on its own thread, so the posted task can block it
     * while this thread waits for the exit.
     */
    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    public void watchdogWritesTimeoutReportWhenMainLooperIsBlockedAndEndsApp() throws Exception
    {
        CountDownLatch release = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try
            {
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
        });
        try
        {
            ANRWatchCat.initAnr(1, 0, 1, 20, 0, 3, 0, reportPath, "2.38");
            ANRWatchCat.enable(1);
            // The watchdog has to notice the blocked main looper, write the report and exit within
            // 10 s.
            assertTrue(exitTrap.exited.await(10, TimeUnit.SECONDS));
        }
        finally
        {
            // Released in finally, so the main looper is never left blocked for the remaining
            // tests.
            release.countDown();
        }
        String report = report();
        assertTrue(report, report.startsWith("{\"title\":\"ANR Report\",\"ver\":\"2.38\",\"device\":\"X\",\"offline\":true,\"retry\":3,\"cpu\":\"X\",\"type\":\"TIMEOUT\""));
        assertTrue(report, report.contains("ANRWatchCatTest.lambda$watchdogWritesTimeoutReportWhenMainLooperIsBlockedAndEndsApp"));
    }

    @Test
    public void disableStopsWatchdogAndEnableStartsItAgain() throws Exception
    {
        ANRWatchCat.initAnr(5, 0, 1, 20, 0, 0, 0, reportPath, "2.38");
        ANRWatchCat.WatchdogThread watchdog = ANRWatchCat.anrInstance.mThread;

        ANRWatchCat.enable(1);
        // Each await waits for isRunning to change after enable or disable; the second round
        // checks that the watchdog can be turned on again.
        awaitIdling(() -> !watchdog.isRunning());
        ANRWatchCat.disable();
        awaitIdling(watchdog::isRunning);
        ANRWatchCat.enable(1);
        awaitIdling(() -> !watchdog.isRunning());
        ANRWatchCat.disable();
        awaitIdling(watchdog::isRunning);

        assertFalse(new File(reportPath).exists());
        assertEquals(1, exitTrap.exited.getCount());
    }

    @Test
    public void logQuitWritesQuitReportAndEndsApp() throws Exception
    {
        ANRWatchCat.logQuit(1);
        assertFalse("no report before initAnr", new File(reportPath).exists());

        ANRWatchCat.initAnr(5, 1, 1, 20, 0, 0, 0, reportPath, "2.38");
        // The trap's exception reaches assertThrows, so the exit happens during the logQuit call
        // itself.
        assertThrows(SecurityException.class, () -> ANRWatchCat.logQuit(1));

        // The latch at 0 means checkExit saw status 0, although logQuit was given 1.
        assertEquals(0, exitTrap.exited.getCount());
        String report = report();
        assertTrue(report, report.startsWith("{\"title\":\"ANR Report\",\"ver\":\"2.38\",\"device\":\"X\",\"offline\":true,\"ue\":true,\"retry\":0,\"cpu\":\"X\",\"type\":\"QUIT\",\"info\":\"null\",\"callstacks\":[{"));
    }

    @Test
    public void logQuitRelaunchesUntilExitAndReportsFlagsAndInfo() throws Exception
    {
        gameActivity();
        ANRWatchCat.initAnr(5, 1, 1, 20, 1, 0, 0, reportPath, "2.38");
        ANRWatchCat.enable(8);
        assertThrows(SecurityException.class, () -> ANRWatchCat.logQuit(0));
        assertNotNull(relaunch());

        ANRWatchCat.setFlags(2);
        ANRWatchCat.setInfo("level 3");
        // After exit, the next quit reports and exits without a relaunch; its report also carries
        // the flags and info set since the first quit.
        ANRWatchCat.exit();
        assertThrows(SecurityException.class, () -> ANRWatchCat.logQuit(0));

        // The first check already took the earlier relaunch, so null shows that the second quit
        // started nothing.
        assertNull(relaunch());
        String report = report();
        assertTrue(report, report.contains("\"onexit\":true,\"paused\":true,\"retry\":0"));
        assertTrue(report, report.contains("\"type\":\"QUIT\",\"info\":\"level 3\""));
    }

    @Test
    public void exceptionWatcherReportsThenHandsOnOrRelaunches() throws Exception
    {
        gameActivity();
        CountDownLatch handedOn = new CountDownLatch(1);
        // Set before initJUE, so the watcher keeps this one as the handler it replaces and hands
        // the exception to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.countDown());
        ANRWatchCat.initJUE(5, 1, 0, 2, 0, reportPath, "2.38");
        ANRWatchCat.setFlags(2);
        ANRWatchCat.setInfo("menu");

        // The exception is thrown on a background thread, which is why the test waits on a latch.
        ANRWatchCat.throwBackgroundJavaException();

        assertTrue(handedOn.await(5, TimeUnit.SECONDS));
        String report = report();
        assertTrue(report, report.startsWith("{\"title\":\"ANR Report\",\"ver\":\"2.38\",\"device\":\"X\",\"paused\":true,\"retry\":2,\"cpu\":\"X\",\"type\":\"EXCEPTION\",\"info\":\"menu\","
                + "\"exception\":\"java.lang.ArrayIndexOutOfBoundsException: Index 2 out of bounds for length 1\",\"callstacks\":["));
        assertTrue(report, report.matches(".*\\{\"func\":\"com\\.tordavan\\.ANRWatchCat\\$\\d+\\.run \\[ANRWatchCat\\.java:\\d+]\"}.*"));
        assertFalse(report, report.contains("UncaughtExceptionWatcher"));
        assertEquals(1, exitTrap.exited.getCount());

        // With the restart switch on, the app is relaunched instead.
        ANRWatchCat.ueInstance = null;
        // Differs from the first initJUE only in its third and fourth arguments; this time the
        // exception relaunches the app and exits with status 0.
        ANRWatchCat.initJUE(5, 1, 1, 0, 0, reportPath, "2.38");
        ANRWatchCat.throwBackgroundJavaException();
        assertTrue(exitTrap.exited.await(5, TimeUnit.SECONDS));
        assertNotNull(relaunch());
    }

    @Test
    public void engineCallsRunOnUiThreadAndProxyCallbackReachesUnity()
    {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ANRWatchCat.initUE();
        ANRWatchCat.enable(2);
        ANRWatchCat.lateInit();

        boolean[] called = {false};
        // Called on the test thread, which is Robolectric's main thread, the callback has already
        // run when InvokeProxyCB returns, with no looper idling.
        ANRWatchCat.InvokeProxyCB(() -> called[0] = true);
        assertTrue(called[0]);
    }
}
