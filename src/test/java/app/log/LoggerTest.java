/*
 * Checks Logger's message formatting and its stack-trace text. It also checks that a logged error
 * reaches sfr.log in the app's files directory after flush.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Test
    public void formatsArgumentsAndKeepsTextWithout() {
        assertEquals("read 3 of 5", Logger.format("read %d of %d", 3, 5));
        // With no arguments the text is kept as is, so a lone % does not break it.
        assertEquals("100% done", Logger.format("100% done"));
    }

    @Test
    public void stackTraceNamesTheExceptionAndItsMessage() {
        String text = Logger.stackTraceOf(new IllegalStateException("null db"));
        assertTrue(text.startsWith("java.lang.IllegalStateException: null db"));
        // The trace includes this test's own frame, not just the exception line.
        assertTrue(text.contains("LoggerTest.stackTraceNamesTheExceptionAndItsMessage"));
    }

    @Test
    public void flushAppendsTheLinesToTheLogFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Logging has to be enabled with the context before error records anything.
        Logger.setEnabled(true, context);
        Logger.error(new RuntimeException("boom"), "on migrate %s", "v9");
        // The file is read only after flush has run.
        Logger.flush(false, context);
        String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "sfr.log").toPath()),
                StandardCharsets.UTF_8);
        // The formatted message comes first, then a newline, then the exception's trace.
        assertTrue(log.contains("on migrate v9\njava.lang.RuntimeException: boom"));
    }
}
