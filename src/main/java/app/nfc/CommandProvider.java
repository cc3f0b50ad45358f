/*
 * Supplies the response matchers that a tag read runs, and keeps a running log plus a finished
 * flag with its timestamp. TagReadTask calls getCommands once per read, after connecting, and puts
 * getLog ahead of the executor's log in its result.
 */
package app.nfc;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CommandProvider {
    private HexUtil.ResponseMatcher command;
    private String log = "";
    private boolean finished = false;
    private long finishTime = -1;

    /**
     * Appends the formatted text to log and returns the current time in milliseconds.
     */
    protected long logStep(String msg) {
        Calendar o = new GregorianCalendar();
        log += String.format("", o, o, o, o, msg);
        return o.getTimeInMillis();
    }

    public CommandProvider(byte opcode, byte expected[]) {
        command = new HexUtil.ResponseMatcher(opcode, expected);
    }

    /**
     * Leaves command null, so getCommands returns a one-element array holding null, which
     * TagReadTask skips.
     */
    public CommandProvider() {

    }

    public HexUtil.ResponseMatcher[] getCommands(TagExecutor executor) throws IOException {
        return new HexUtil.ResponseMatcher[]{command};
    }

    public long getFinishTime() {
        return finishTime;
    }

    public String getLog() {
        return log;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * finishTime is stamped only on true; passing false clears the flag but keeps any earlier
     * time, and it stays -1 until the first true.
     */
    public CommandProvider setFinished(boolean finished) {
        this.finished = finished;
        if (this.finished) {
            finishTime = System.currentTimeMillis();
        }

        return this;
    }
}
