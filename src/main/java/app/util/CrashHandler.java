/*
 * Installs itself as the process-wide default uncaught-exception handler, logs each uncaught
 * throwable with the thread's id and name, then forwards it to the handler that was the default
 * before. Creating an instance is what registers it.
 */
package app.util;

import app.log.Logger;

/**
 * Логирует неперехваченные исключения и передаёт их предыдущему обработчику
 */
public class CrashHandler implements java.lang.Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Registers itself unless a CrashHandler is already registered and stores the previous handler
     */
    public CrashHandler() {
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // If a CrashHandler is already the default, this instance does not register and keeps no
        // previous handler, so it would only log and never forward.
        if (prev instanceof CrashHandler) {
            previousHandler = null;
        } else {
            try {
                Thread.setDefaultUncaughtExceptionHandler(this);
            } catch (SecurityException e) {
                Logger.exception(e, "error setting UncaughtExceptionHandler");
            } finally {
                // This is in finally so the final field is assigned even when registration throws
                // SecurityException.
                previousHandler = prev;
            }
        }
    }

    @Override
    public void uncaughtException(java.lang.Thread thread, java.lang.Throwable e) {
        Logger.exception(e, "uncaught exception in thread %d '%s':", thread.getId(), thread.getName());
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, e);
    }
}
