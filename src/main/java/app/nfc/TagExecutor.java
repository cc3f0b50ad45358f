/*
 * Base for chip-specific executors: subclasses implement transceive and executeCommand and store
 * the reply in response, while this class keeps a cumulative log, the latest status text and the
 * chip id. The error helpers always return false, so a subclass can return their result directly.
 * verify re-reads a command's target and compares the reply with the expected bytes.
 */
package app.nfc;

import app.log.Logger;

import android.nfc.Tag;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class TagExecutor {
    private String log = "";
    protected byte[] response;
    protected byte[] tagId;
    public String status;

    public TagExecutor(Tag tag) {
        tagId = tag.getId();
        status = "";
        logStep(String.format("chip %s", HexUtil.toHex(tagId)));
    }

    public long logStep(String msg) {
        return logStepElapsed(msg, null);
    }

    /**
     * Overwrites status, adds the gap from the given earlier timestamp when one is passed, then
     * appends status to log. The returned millis can be passed back as elapsed for a later step.
     */
    public long logStepElapsed(String msg, Long elapsed) {
        Calendar o = new GregorianCalendar();
        status = String.format("", o, o, o, o, msg);

        if (elapsed != null) {
            status += String.format("", o.getTimeInMillis() - elapsed);
        }

        log += status;

        return o.getTimeInMillis();
    }

    abstract public boolean transceive(HexUtil.ReadRequest command, String hint);

    /**
     * IOExceptions are logged as warnings and anything else as errors; status keeps the formatted
     * text plus the exception message.
     */
    protected boolean logError(Exception ex, String fmt, Object... extra) {
        if (ex instanceof IOException) {
            Logger.warn(ex, fmt, extra);
        } else {
            Logger.error(ex, fmt, extra);
        }
        status = String.format(fmt, extra) + ": " + ex.getMessage();
        return false;
    }

    protected boolean fail(String fmt, Object... extra) {
        Logger.debug(status = String.format(fmt, extra));
        return false;
    }

    abstract public boolean executeCommand(HexUtil.ResponseMatcher command, ProgressListener progressListener);

    abstract public int getBlockCount();

    /**
     * TagReadTask sums this over all commands to size the progress total; by default each command
     * counts as one unit.
     */
    public int commandCost(HexUtil.ResponseMatcher command) {
        return 1;
    }

    public byte[] getResponse() {
        return response;
    }

    public String getLog() {
        return "\n" + log + "\n";
    }

    public String getStatus() {
        return status;
    }

    public byte[] getTagId() {
        return tagId;
    }

    protected boolean verify(HexUtil.ResponseMatcher command) {
        // Reads expected.length / 4 units starting at the opcode, using integer division, so 16
        // expected bytes ask for 4 units and 6 bytes ask for 1.
        if (!(transceive(new HexUtil.ReadRequest(command.opcode, command.expected.length / 4), "verify"))) {
            return false;
        }

        String err = command.findMismatch(getResponse(), 0);
        // fail returns false, so a mismatch yields false and leaves the reason in status.
        return err == null || fail("verify failed: " + err);
    }

    public interface ProgressListener {
        boolean isCancelled();

        void addProgress(int progress);

        void setTotal(int value);
    }
}
