/*
 * Checks that a CrashHandler, once constructed, logs an uncaught exception under the SfrReader
 * tag. It then checks that the handler passes the exception on to the handler that was in force
 * before it.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        // The app's start put one in force.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(saved instanceof CrashHandler);
        List<Throwable> handedOn = new ArrayList<>();
        // The lambda records whatever is handed on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        IllegalStateException boom = new IllegalStateException("boom");
        try {
            // Constructing the handler takes over from the lambda, which becomes the next handler
            // in the chain.
            new CrashHandler();
            Thread worker = new Thread(() -> {
                throw boom;
            }, "worker");
            worker.start();
            // The handler runs on the worker thread before it ends, so join waits for both logging
            // and handing on.
            worker.join();
        } finally {
            // Putting back the app's handler keeps later tests from running with the lambda.
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        assertEquals(List.of(boom), handedOn);
        // (?s) lets .* run over the trace's lines. The message names the thread id, the quoted
        // name and then the exception.
        assertTrue(ShadowLog.getLogsForTag("SfrReader").stream().anyMatch(l -> l.type == Log.ERROR
                && l.msg.matches("(?s)uncaught exception in thread \\d+ 'worker':\njava.lang.IllegalStateException: boom.*")));
    }
}
