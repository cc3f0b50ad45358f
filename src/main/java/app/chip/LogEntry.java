/*
 * Holds one write-log entry as three public fields set once; the id byte array is kept as given,
 * not copied.
 */
package app.chip;

/**
 * One entry of the chip write log: the number written, the chip's id bytes and the time of the
 * write in seconds.
 */
public class LogEntry {
    public final int count;
    public final byte[] chipId;
    public final int time;

    public LogEntry(int count, byte[] chipId, int time) {
        this.count = count;
        this.chipId = chipId;
        this.time = time;
    }
}
