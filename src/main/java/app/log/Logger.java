/*
 * Sends every message to logcat at once and, while keeping is enabled, queues the formatted text
 * in a bounded shared list. A flush copies and empties that list under its lock, then appends the
 * copy to the log file outside the lock. The file's folder is learned from a Context passed to
 * setEnabled or a flush, so a flush before any Context was seen writes nothing and leaves the
 * lines queued. The many public methods differ only in priority and in whether a stack trace is
 * appended.
 */
package app.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's one logger: writes through android.util.Log and keeps the lines since the last flush,
 * which flush/update/dumpLog append to the log file of the app's files folder. Needs no Context
 * and may be called from any thread.
 */
public final class Logger {
    private static final String TAG = "SfrReader";
    private static final String LOG_FILE = "sfr.log";
    /**
     * At most this many lines wait for the file; beyond that the oldest is dropped first.
     */
    private static final int MAX_PENDING = 500;

    /**
     * Shared by all threads and guarded by its own monitor; the flags and the folder are volatile
     * instead.
     */
    private static final List<String> pending = new ArrayList<>();
    private static volatile boolean enabled = true;
    private static volatile boolean verbose = false;
    private static volatile File logDir;

    private Logger() {
    }

    /** The tag of a log line for the given part of the app. */
    public static String makeTag(String name) {
        return TAG + "." + name;
    }

    public static void debug(String fmt, Object... args) {
        write(Log.DEBUG, null, fmt, args);
    }

    public static void verbose(String fmt, Object... args) {
        // Verbose lines are dropped before formatting, so while off neither logcat nor the file
        // sees them.
        if (verbose)
            write(Log.VERBOSE, null, fmt, args);
    }

    public static void info(String fmt, Object... args) {
        write(Log.INFO, null, fmt, args);
    }

    public static void log(String fmt, Object... args) {
        write(Log.INFO, null, fmt, args);
    }

    public static void log(Throwable e, String fmt, Object... args) {
        write(Log.INFO, e, fmt, args);
    }

    public static void warn(String fmt, Object... args) {
        write(Log.WARN, null, fmt, args);
    }

    public static void warn(Throwable e, String fmt, Object... args) {
        write(Log.WARN, e, fmt, args);
    }

    public static void warning(String fmt, Object... args) {
        write(Log.WARN, null, fmt, args);
    }

    public static void warning(Throwable e, String fmt, Object... args) {
        write(Log.WARN, e, fmt, args);
    }

    public static void error(String fmt, Object... args) {
        write(Log.ERROR, null, fmt, args);
    }

    public static void error(Throwable e, String fmt, Object... args) {
        write(Log.ERROR, e, fmt, args);
    }

    public static void exception(Throwable e, String fmt, Object... args) {
        write(Log.ERROR, e, fmt, args);
    }

    public static void report(String fmt, Object... args) {
        write(Log.ERROR, null, fmt, args);
    }

    public static void report(Throwable e, String fmt, Object... args) {
        write(Log.ERROR, e, fmt, args);
    }

    public static void logInfo(String fmt, Object... args) {
        write(Log.INFO, null, fmt, args);
    }

    public static void logTiming(String fmt, Object... args) {
        write(Log.INFO, null, fmt, args);
    }

    public static void logWarning(String fmt, Object... args) {
        write(Log.WARN, null, fmt, args);
    }

    public static void logError(String fmt, Object... args) {
        write(Log.ERROR, null, fmt, args);
    }

    public static void logException(Throwable e, String fmt, Object... args) {
        write(Log.ERROR, e, fmt, args);
    }

    public static void setVerbose(boolean on) {
        verbose = on;
    }

    /** Turns the keeping of lines for the log file on or off. */
    public static void setEnabled(boolean on, Context context) {
        remember(context);
        enabled = on;
        // Disabling discards the queue, so lines not yet flushed are lost rather than written
        // later.
        if (!on)
            synchronized (pending) {
                pending.clear();
            }
    }

    public static void flush(boolean force) {
        flush(force, null);
    }

    /** Appends the lines kept since the last flush to the log file; with force, even when disabled. */
    public static void flush(boolean force, Context context) {
        remember(context);
        File dir = logDir;
        List<String> lines;
        synchronized (pending) {
            // Returns before taking the lines when there is no folder, so they stay queued for a
            // later flush that brings a Context.
            if (dir == null || (!enabled && !force) || pending.isEmpty())
                return;
            lines = new ArrayList<>(pending);
            pending.clear();
        }
        // The writer opens in append mode; on an I/O failure the copied lines are lost, since they
        // were already removed from the queue.
        try (FileWriter out = new FileWriter(new File(dir, LOG_FILE), true)) {
            for (String line : lines)
                out.write(line + "\n");
        } catch (IOException e) {
            Log.w(TAG, "log file not written", e);
        }
    }

    public static void update(boolean force, Context context) {
        flush(force, context);
    }

    public static void dumpLog(boolean force, Context context) {
        flush(force, context);
    }

    public static String getStackTrace(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    public static String stackTraceOf(Throwable e) {
        return getStackTrace(e);
    }

    private static void remember(Context context) {
        if (context != null)
            logDir = context.getApplicationContext() != null
                    ? context.getApplicationContext().getFilesDir() : context.getFilesDir();
    }

    static String format(String fmt, Object... args) {
        if (fmt == null)
            return "";
        // Without arguments the text is used as is, so a literal percent sign in a plain message
        // cannot make String.format throw.
        if (args == null || args.length == 0)
            return fmt;
        // The US locale keeps decimal points and digits the same whatever the device language.
        return String.format(Locale.US, fmt, args);
    }

    private static void write(int priority, Throwable e, String fmt, Object... args) {
        String text = format(fmt, args);
        if (e != null)
            text += "\n" + getStackTrace(e);
        // Logcat gets the line even when keeping is disabled; only the queue depends on enabled.
        Log.println(priority, TAG, text);
        if (!enabled)
            return;
        synchronized (pending) {
            // Removing index 0 shifts every other queued line down by one, at most 499 of them
            // here.
            if (pending.size() >= MAX_PENDING)
                pending.remove(0);
            pending.add(text);
        }
    }
}
