/*
 * Reports an uncaught exception through a WatchdogThread's report code, then relaunches or hands
 * on. The setters pass state into that WatchdogThread, and uncaughtException reads it back.
 */
package com.tordavan;

import android.os.Looper;

/**
 * Watches for uncaught Java exceptions on any thread. It installs itself as the default uncaught
 * exception handler and keeps the one it replaces. Its settings, flags and report are the
 * watchdog's, held in a WatchdogThread that is never run.
 */
class UncaughtExceptionWatcher implements Thread.UncaughtExceptionHandler
{
    private final ANRWatchCat.WatchdogThread report;
    private final Thread.UncaughtExceptionHandler previousHandler;

    UncaughtExceptionWatcher(int writeReport, int maxFrames, int restartEnabled, int retryCount, int filterFlags, String filePath, String version)
    {
        report = new ANRWatchCat.WatchdogThread(Looper.getMainLooper(), 0, 0, writeReport, maxFrames, restartEnabled, retryCount, filterFlags, filePath, version);
        // Read before the next line installs this watcher; read after, it would be this watcher,
        // and handing on would call itself without end.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    void requestExit()
    {
        report.requestExit();
    }

    void setFlags(int flags)
    {
        report.setFlags(flags);
    }

    void setInfo(String info)
    {
        report.setInfo(info);
    }

    /**
     * Writes an EXCEPTION report, then relaunches the app when the restart switch is on and no exit
     * was requested; otherwise hands the exception on to the replaced handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable error)
    {
        if (report.isReportEnabled())
        {
            // Written first, because the relaunch and the replaced handler may both end the
            // process.
            report.writeReportFile(report.buildReport(thread, "EXCEPTION", 0, error));
        }
        // With restart on, the replaced handler is never called; with restart off and no replaced
        // handler, the report is all that happens.
        if (report.isRestartEnabled())
        {
            ANRWatchCat.restartActivity();
        }
        else if (previousHandler != null)
        {
            previousHandler.uncaughtException(thread, error);
        }
    }
}
