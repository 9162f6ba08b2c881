/*
 * Stops a scheduled executor: shutdownNow interrupts running tasks and drops queued ones. The
 * caller's thread then waits up to 10 s for termination, and an interruption while waiting is
 * printed and otherwise ignored.
 */
package com.zenbedex.jau;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Utils
{
    private static final long SHUTDOWN_SCHEDULER_TIMEOUT_SECONDS = 10;

    public static void shutdownScheduler(ScheduledExecutorService scheduledExecutor)
    {
        scheduledExecutor.shutdownNow();
        try
        {
            scheduledExecutor.awaitTermination(SHUTDOWN_SCHEDULER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace(System.err);
        }
    }
}
