/*
 * Watches a Unity Android app's main looper and writes crash and hang reports. initAnr builds one
 * shared ANRWatchCat bound to the main looper. enable hands its WatchdogThread runnable to a
 * single-thread executor. That runnable repeatedly posts a PingRunnable to the looper. If the
 * looper does not run it within the timeout, it writes a JSON report of selected thread stacks to
 * a file, then restarts the launch activity or kills the process. enable, disable and createANR
 * dereference anrInstance unchecked, so initAnr must come first. setFlags, setInfo and exit fan
 * out to both watchers. Other entry points raise errors on purpose on a background thread, the
 * calling thread or the UI thread.
 */
package com.tordavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRWatchCat
{
    /**
     * Set once by initAnr and never cleared; its monitor is also the lock that createANR holds
     * forever.
     */
    static ANRWatchCat anrInstance = null;
    static UncaughtExceptionWatcher ueInstance = null;
    public final WatchdogThread mThread;
    /**
     * A single worker means at most one loop of mThread runs at a time; a second submit queues
     * behind the first.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    public static void InvokeProxyCB(ProxyCallback cb)
    {
        cb.cb();
    }

    /**
     * Receives -2 from disable, -1 from initUE and the current mode from lateInit.
     */
    private static native void anrCall(int n);
    static void invokeAnrCall(int n)
    {
        anrCall(n);
    }

    /**
     * Its result becomes the report's customFlag, and any value above zero adds "ue":true to the
     * report.
     */
    private static native int uepCall();
    static int invokeUepCall()
    {
        return uepCall();
    }

    /**
     * Mode bits as read here: 1 lets enable start or resume watching, 2 lets lateInit call native
     * code, and 8 lets logQuit restart.
     */
    private static int mMode = 0;
    static int getMode(){ return mMode; }

    /**
     * WatchdogThread turns the seconds into milliseconds.
     */
    public ANRWatchCat(Looper looper, int timeoutSeconds, int intervalSeconds, int writeReport, int maxFrames, int restartEnabled, int retryCount, int filterFlags, String filePath, String version)
    {
        mThread = new WatchdogThread(looper, timeoutSeconds, intervalSeconds, writeReport, maxFrames, restartEnabled, retryCount, filterFlags, filePath, version);
    }

    /**
     * A background thread takes anrInstance's monitor and never releases it. One second later the
     * main looper tries to take the same monitor and blocks, so it stops answering pings and shows
     * as BLOCKED in reports. The throw is never reached while the lock is held.
     */
    public synchronized static void createANR()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                synchronized (anrInstance)
                {
                    for(;;)
                    {
                        try
                        {
                            Thread.sleep(60000);
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt only prints and the loop goes on, so the monitor stays
                            // held.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        thread.start();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (anrInstance)
                {
                    throw new IllegalStateException();
                }
            }
        }, 1000);
    }

    /**
     * Sets only the suspended flag; the loop notices it after its current ping cycle and the
     * one-second grace sleep.
     */
    public synchronized static void disable()
    {
        anrCall(-2);
        anrInstance.mThread.suspend();
    }
    /**
     * The mode is stored even when bit 1 is clear. running is true when no loop is active
     * (initially, and after a loop ends), so a new loop is submitted; otherwise the live loop is
     * just un-suspended. Both are done under mThread's lock, the same lock the loop uses when it
     * decides to stop.
     */
    public synchronized static void enable(int mode)
    {
        mMode=mode;
        boolean hasAnr = (mode & 1) != 0;
        if(hasAnr)
        {
            synchronized (anrInstance.mThread)
            {
                if(anrInstance.mThread.isRunning())
                {
                    anrInstance.mExecutor.execute(anrInstance.mThread);
                }
                else
                {
                    anrInstance.mThread.resume();
                }
            }
        }
    }
    /**
     * After requestExit, a timeout still writes a report but only exits, since restartEnabled
     * becomes 0, and the report carries "onexit":true.
     */
    public synchronized static void exit()
    {
        if(anrInstance!=null)
        {
            anrInstance.mThread.requestExit();
        }
        if(ueInstance!=null)
        {
            ueInstance.requestExit();
        }
    }
    /**
     * Later calls are ignored.
     */
    public static void initAnr(int timeoutSeconds,int intervalSeconds,int writeReport,int maxFrames,int restartEnabled,int retryCount,int filterFlags, String filePath, String version)
    {
        if(anrInstance==null) anrInstance = new ANRWatchCat(
                Looper.getMainLooper(),
                timeoutSeconds,
                intervalSeconds,
                writeReport,
                maxFrames,
                restartEnabled,
                retryCount,
                filterFlags,
                filePath,
                version);
    }
    /**
     * Like initAnr, only the first call creates the watcher.
     */
    public static void initJUE(int writeReport,int maxFrames,int restartEnabled,int retryCount,int filterFlags, String filePath, String version)
    {
        if(ueInstance==null) ueInstance = new UncaughtExceptionWatcher(
                writeReport,
                maxFrames,
                restartEnabled,
                retryCount,
                filterFlags,
                filePath,
                version);
    }

    /**
     * Does nothing when no Unity activity is current, because runOnUiThread drops the action.
     */
    public static void initUE()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                invokeAnrCall(-1);
            }
        });
    }

    /**
     * The mode passed to native code is read when the runnable runs on the UI thread, not when
     * lateInit is called.
     */
    public synchronized static void lateInit()
    {
        if((mMode&2)!=0)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    invokeAnrCall(getMode());
                }
            });
        }
    }

    /**
     * n becomes the report's customFlag. A restart needs both mode bit 8 and restartEnabled above
     * zero. The process exits in every case once anrInstance exists.
     */
    public static void logQuit(int n)
    {
        if( anrInstance!=null )
        {
            anrInstance.mThread.quit( (mMode & 8) != 0,n );
        }
    }
    /**
     * Holding mSync keeps the restart from interleaving with a report file being written. Any
     * failure, including a null current activity, is swallowed and the process exits regardless.
     */
    public static void restartActivity()
    {
        synchronized(mSync)
        {
            try
            {
                Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
                Intent launchIntent = applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName());
                if (launchIntent != null) {
                    applicationContext.startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
                }

            }
            catch (Exception e1)
            {
            }
        }

        // Runtime.exit does not return normally, so killProcess is only a fallback.
        Runtime.getRuntime().exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    private static void runOnUiThread(Runnable action) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }
    /**
     * Either watcher may be missing; each is updated only if it was initialised.
     */
    public static void setFlags(int flags)
    {
        if (anrInstance != null)
        {
            anrInstance.mThread.setFlags(flags);
        }
        if( ueInstance!= null )
        {
            ueInstance.setFlags(flags);
        }
    }

    public static void setInfo(String info)
    {
        if( anrInstance!=null )
        {
            anrInstance.mThread.setInfo(info);
        }

        if( ueInstance!=null )
        {
            ueInstance.setInfo(info);
        }

    }
    /**
     * Reading index 2 of a one-element array throws ArrayIndexOutOfBoundsException on the new
     * thread, where nothing catches it.
     */
    public static void throwBackgroundJavaException()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                int[] arr = new int[]{1};
                final String s = String.valueOf(arr[2]);
            }
        });
        thread.start();
    }

    /**
     * Throws the same Java ArrayIndexOutOfBoundsException on the caller's thread.
     */
    public static void throwNativeException()
    {
        int[] arr = new int[]{1};
        final String s = String.valueOf(arr[2]);
    }

    public static void throwRuntimeException()
    {
        throw new RuntimeException("Uncaught JVM exception");
    }

    /**
     * The same exception is thrown on the UI thread, or nothing happens if no activity is current.
     */
    public static void throwUIThreadJavaException()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                int[] arr = new int[]{1};
                final String s = String.valueOf(arr[2]);
            }
        });
    }

    /**
     * Shared by writeReportFile and restartActivity.
     */
    public static Object mSync = new Object();

    // Posted to the watched looper; marks itself finished once the looper runs it.
    static class PingRunnable implements Runnable
    {
        /**
         * Read and written only under this object's monitor; run's notifyAll wakes the watchdog
         * waiting on the same monitor.
         */
        private boolean finished;
        public PingRunnable(){}
        synchronized boolean isFinished()
        {
            return finished;
        }
        @Override
        public synchronized void run()
        {
            this.finished = true;
            notifyAll();
        }
    }

    /**
     * Runs on mExecutor, not as its own Thread. UncaughtExceptionWatcher keeps its settings, flags
     * and report in one that is never run.
     */
    static class WatchdogThread implements Runnable
    {
        /**
         * Bound to the watched looper; that looper's thread is the one named as the subject of
         * each report.
         */
        private Handler handler;
        private int timeoutMs;
        private int intervalMs;
        private int writeReport;
        private int maxFrames;
        private int restartEnabled;
        private int retryCount;
        private int filterFlags;
        private String filePath;
        private String info;
        private Locale locale;
        private boolean suspended = false;
        /**
         * True while no loop is active. run sets it false on entry and true on exit.
         */
        private boolean running = true;
        private String version;
        private boolean onExit = false;
        private boolean paused = false;
        /**
         * Reported as "offline":true until a setFlags call without bit 4.
         */
        private boolean offline = true;

        public WatchdogThread(Looper looper, int timeoutSeconds, int intervalSeconds, int writeReport, int maxFrames, int restartEnabled, int retryCount, int filterFlags, String filePath, String version)
        {
            this.handler = new Handler(looper);
            // Seconds are multiplied in int, so values above 2147483 overflow. A timeout of 0
            // makes wait(0) block until notified, so no timeout ever fires.
            this.timeoutMs = timeoutSeconds*1000;
            this.intervalMs = intervalSeconds*1000;
            this.writeReport = writeReport;
            this.maxFrames = maxFrames;
            this.restartEnabled = restartEnabled;
            this.retryCount= retryCount;
            this.filterFlags = filterFlags;
            this.filePath = filePath;
            this.version = version;
            // A fixed locale keeps %d output free of locale-specific digits in the JSON.
            locale = Locale.forLanguageTag("en-US");
        }

        /**
         * Includes the watched thread, main, UnityMain and every BLOCKED thread. With filter bit
         * 0, it also includes any thread with a com.tordavan. frame.
         */
        private String buildReport(Thread thread,String type,int customFlag)
        {
            return buildReport(thread, type, customFlag, null);
        }

        /**
         * With an error, the report has an "exception" key with its class name and message, and
         * the given thread shows the error's frames.
         */
        String buildReport(Thread thread,String type,int customFlag,Throwable error)
        {
            // With version "1.0", paused set, offline clear, customFlag 0, retry 3, type "TIMEOUT"
            // and no info, the header reads {"title":"ANR
            // Report","ver":"1.0","device":"X","paused":true,"retry":3,"cpu":"X","type":"TIMEOUT","info":"null","callstacks":[
            // because %s prints null as "null".
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(bo);
            // Stacks come from one snapshot, but getState below is read live while the report is
            // built.
            Map<Thread, StackTraceElement[]> callstacksMap = Thread.getAllStackTraces();
            ps.print(String.format(locale, "{\"title\":\"ANR Report\",\"ver\":\"%s\",\"device\":\"X\"%s%s%s%s,\"retry\":%d,\"cpu\":\"X\",\"type\":\"%s\",\"info\":\"%s\"%s,\"callstacks\":[",version,onExit?",\"onexit\":true":"",paused?",\"paused\":true":"",offline?",\"offline\":true":"",customFlag>0?",\"ue\":true":"",retryCount,type,info,error!=null?",\"exception\":\""+error+"\"":""));
            boolean isFirst = true;
            for(Thread t : callstacksMap.keySet())
            {
                boolean isProblematicThread = false;
                if(t==thread || t.getName().equals("main") || t.getName().equals("UnityMain") || t.getState() == Thread.State.BLOCKED)
                {
                    isProblematicThread = true;
                }
                if(!isProblematicThread && (this.filterFlags&1)!=0)
                {
                    StackTraceElement[] stackTraceElements = callstacksMap.get(t);
                    for(int i=0;i<stackTraceElements.length;++i)
                    {
                        StackTraceElement step = stackTraceElements[i];
                        if(step.getClassName().startsWith("com.tordavan."))
                        {
                            isProblematicThread = true;
                            break;
                        }
                    }
                }
                if(isProblematicThread)
                {
                    // Puts commas only between thread entries, so the array stays valid JSON.
                    if(isFirst) isFirst = false;
                    else ps.print(",");
                    ps.print(String.format(locale, "{\"name\":\"%s\",\"state\":\"%s\"", t.getName(), t.getState()));
                    StackTraceElement[] stackTraceElements = error!=null&&t==thread ? error.getStackTrace() : callstacksMap.get(t);
                    // A thread with no frames gets only its name and state, with no callstack key.
                    if( stackTraceElements.length>0 )
                    {
                        ps.print(",\"callstack\":[");
                        // The smaller of maxFrames and the stack depth; a maxFrames of 0 or below
                        // gives an empty "callstack":[] array.
                        int frameLimit = maxFrames<stackTraceElements.length?maxFrames:stackTraceElements.length;
                        for(int j=0;j<frameLimit;++j)
                        {
                            if(j!=0)
                            {
                                ps.print(",");
                            }
                            StackTraceElement step = stackTraceElements[j];
                            // Renders as {"func":"pkg.Cls.method [Cls.java:42]"}; a frame without
                            // a source file prints "null" as the file name.
                            ps.print(String.format(locale, "{\"func\":\"%s.%s [%s:%d]\"}",step.getClassName(),step.getMethodName(),step.getFileName(),step.getLineNumber()));
                        }
                        ps.print("]");
                    }
                    ps.print("}");
                }
            }
            ps.print("]}");
            return new String(bo.toByteArray());
        }
        /**
         * Overwrites the report file. Write failures are ignored so the exit still happens.
         */
        void writeReportFile(String report)
        {
            synchronized(mSync)
            {
                // PrintWriter on a path creates the file or truncates it.
                try (PrintWriter out = new PrintWriter( filePath ) )
                {
                    out.print(report);
                    out.flush();
                }
                catch (Exception e)
                {
                }
            }
        }
        synchronized boolean isReportEnabled()
        {
            return this.writeReport != 0;
        }
        synchronized boolean isRestartEnabled()
        {
            return this.restartEnabled > 0;
        }
        synchronized void requestExit()
        {
            this.restartEnabled = 0;
            this.onExit = true;
        }
        synchronized boolean isRunning()
        {
            return this.running;
        }
        /**
         * Not synchronized, so restartEnabled is read without the lock that requestExit uses.
         */
        public void quit(boolean restart,int customFlag)
        {
            String report = buildReport(handler.getLooper().getThread(),"QUIT",customFlag);
            writeReportFile(report);
            if(restartEnabled>0&&restart)
            {
                // restartActivity exits the process itself, so the lines below run only when no
                // restart was attempted.
                restartActivity();
            }
            Runtime.getRuntime().exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        synchronized void resume()
        {
            suspended = false;
        }
        synchronized void setFlags(int flags)
        {
            // Bit 2 sets paused and bit 4 sets offline; each call recomputes both, and other bits
            // are ignored.
            paused=(flags&2)!=0;
            offline=(flags&4)!=0;
        }
        synchronized void setInfo(String info)
        {
            this.info = info;
        }
        synchronized void suspend()
        {
            suspended = true;
        }

        // Pings the watched looper periodically; if it does not answer in time a report is written
        // and the process is restarted or killed.
        @Override
        public void run()
        {
            // Marks the loop as active, so a later enable resumes it instead of submitting a
            // second loop.
            running = false;
            while(!Thread.interrupted())
            {
                boolean stillSuspended;
                try
                {
                    try
                    {
                        // An interrupt here is swallowed and clears the interrupt status, so the
                        // while condition does not see it.
                        Thread.sleep(intervalMs);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    PingRunnable pingRunnable=new PingRunnable();
                    // The lock is taken before posting, so the looper's synchronized run cannot
                    // set finished and notify until wait releases the monitor; a fast reply is
                    // never missed.
                    synchronized (pingRunnable)
                    {
                        handler.post(pingRunnable);
                        // wait can also return early on a spurious wakeup, which then counts as a
                        // timeout.
                        pingRunnable.wait(timeoutMs);
                        if (!pingRunnable.isFinished())
                        {
                            if (writeReport != 0)
                            {
                                int customFlag = invokeUepCall();
                                String report = buildReport(handler.getLooper().getThread(), "TIMEOUT", customFlag);
                                writeReportFile(report);
                            }
                            if (!pingRunnable.isFinished())
                            {
                                // restartActivity exits the process itself, so the exit below only
                                // runs when restart is disabled.
                                if (restartEnabled > 0)
                                {
                                    restartActivity();
                                }
                                Runtime.getRuntime().exit(0);
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }
                    }

                    // Not suspended: sleep the interval and ping again.
                    if (!suspended)
                    {
                        continue;
                    }
                    // Gives resume() one second. If still suspended, the loop ends and running
                    // becomes true under the same lock as enable's check, so enable submits it again.
                    Thread.sleep(1000);
                    synchronized (this)
                    {
                        stillSuspended = suspended;
                        running = stillSuspended;
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupt during the wait or the grace sleep ends the loop.
                    break;
                }
                if(stillSuspended)break;
            }
            // Marks the loop as finished, so the next enable submits it to the executor again.
            running = true;
        }
    }
}
