package io.renvaza.os;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs its runnables one after another on a single thread, which is not a daemon.
 * The main handler is the one thread that touches the application's state.
 */
public class Handler {
    private static final Logger log = LoggerFactory.getLogger(Handler.class);
    private static final Handler sMainHandler = new Handler();

    /**
     * One core thread means runnables never overlap and run in the order they fall due.
     */
    private final ScheduledThreadPoolExecutor mExecutor =
            new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "main-handler"));

    private Handler() {
        // The thread starts when the handler is made, not at the first post.
        mExecutor.prestartAllCoreThreads();
    }

    public static Handler getMainHandler() {
        return sMainHandler;
    }

    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public void postDelayed(Runnable runnable, long millis) {
        mExecutor.schedule(() -> {
            // The returned future is dropped, so without this catch a failing runnable would go
            // unreported; the thread goes on to the next one.
            try {
                runnable.run();
            } catch (Throwable e) {
                log.error("Uncaught exception on the main handler", e);
            }
        }, millis, TimeUnit.MILLISECONDS);
    }
}
