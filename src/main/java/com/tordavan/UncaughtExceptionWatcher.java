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

    /**
     * Arguments mean what initAnr's last seven mean: report switch, frame limit, restart switch,
     * retry count, filter flags, file path, version.
     */
    UncaughtExceptionWatcher(int writeReport, int mg, int mr, int rc, int filter, String path, String version)
    {
        report = new ANRWatchCat.WatchdogThread(Looper.getMainLooper(), 0, 0, writeReport, mg, mr, rc, filter, path, version);
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    void requestExit()
    {
        report.requestExit();
    }

    void setFlags(int flags)
    {
        report.setFlags2(flags);
    }

    void setInfo(String info)
    {
        report.setInfo2(info);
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
            report.writeReportFile(report.buildReport(thread, "EXCEPTION", 0, error));
        }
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
