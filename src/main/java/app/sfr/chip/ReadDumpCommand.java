/*
 * Reads a dump chip's header and records into a flat int table, then lets callers rebuild hours
 * and team numbers and format each record. getCommands fills station, recordCount and the table,
 * with five slots per record: team, hour (initially -1), minute, second and the raw third byte.
 * normalizeTimes must run afterwards to fill hours. getTeam, formatTime and getMinuteText read the
 * table and return fallbacks for out-of-range indexes.
 */
package app.sfr.chip;

import app.nfc.CommandProvider;
import app.nfc.HexUtil;
import app.nfc.HexUtil.ResponseMatcher;
import app.nfc.TagExecutor;

import java.io.IOException;

/**
 * Reading SFR dump command.
 */
public class ReadDumpCommand extends CommandProvider {
    boolean truncated;
    int recordCount;
    int station;
    int records[];

    public ReadDumpCommand() {
    }

    /**
     * Two packed decimal digits; e.g. 0x59 gives 5*10 + 9 = 59.
     */
    static private int bcd(byte bcd) { return ((bcd >> 4) & 0xf)*10 + (bcd & 0xf); }

    // records format: team, hour, minute, second, raw

    private int countHourRollovers(boolean dryRun, int startTime, int endTime) {
        // Hours are inferred from minute:second order: each time a record's position within the
        // hour falls below the previous one, a new hour started. Unless dryRun is set, each hour
        // slot becomes startTime/3600 plus the rollovers so far. A final rollover is counted when
        // the last record lies later in the hour than endTime. E.g. start 10:50:00, records at
        // 55:00 and 05:00, and end 11:10:00 give hours 10 and 11 and a count of 1.
        int count = 0;
        endTime = endTime % 3600;
        int prevTime = startTime % 3600;
        for (int i=0; i< recordCount; ++i) {
            int tm = secondsInHour(i);
            if (tm < prevTime) ++count;
            if (!dryRun) records[i*5+1] = count + (startTime/3600);
            prevTime = tm;
        }
        if (prevTime > endTime) ++count;
        return count;
    }

    private int secondsInHour(int index) {
        return records[index * 5 + 2] * 60 + records[index * 5 + 3];
    }

    @Override
    public ResponseMatcher[] getCommands(TagExecutor executor) throws IOException {
        if (!executor.transceive(new HexUtil.ReadRequest((byte) 0x3, 2), "read dump header")) throw new IOException(executor.getStatus());
        byte head[] = executor.getResponse();
        // Page 3 byte 3 holds the station. Page 4 byte 3 (head[7]) holds the last used page, and
        // records start at page 6.
        int station = head[3];
        this.station = station;
        recordCount = head[7] - 5;
        logStep(String.format("station %d, has %d records", station, recordCount));
        if (recordCount < 0) {
            throw new IOException("This is not a dump chip!");
        }
        // When the last used page reaches the final two pages, memory may have filled, so more
        // records may exist than were kept.
        truncated = head[7] >= executor.getBlockCount() - 2;
        if (truncated) logStep("!!!possibly too many records to read!!!");

        if (!executor.transceive(new HexUtil.ReadRequest((byte) 0x6, recordCount), "read dump")) throw new IOException(executor.getStatus());
        byte body[] = executor.getResponse();
        records = new int[recordCount * 5];
        // Each 4-byte record holds seconds and minutes in BCD, then the raw byte, then the team.
        for (int i=0, r=0; i< recordCount * 4; i +=4, r+=5) {
            records[r] = (body[i + 3] & 0xff);
            records[r+1] = -1;
            records[r+2] = bcd(body[i + 1]); // minutes
            records[r+3] = bcd(body[i]);  // seconds
            records[r+4] = body[i + 2];
            logStep(String.format("team %d at xx:%02d:%02d", records[r], records[r+2], records[r+3]));
        }
        return new ResponseMatcher[0];
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getMinuteText(int i) {
        String maybe = "";
        if (i >= 0 && i < recordCount) {
            // Slot 3 holds the seconds. Text is returned only when that value lies outside 0-59;
            // otherwise the result is an empty string.
            int minutes = records[i * 5 + 3];
            if (minutes < 0 || minutes >= 60) maybe = String.format("%d", minutes);
        }
        return maybe;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public int getStation() {
        return station;
    }

    public void normalizeTimes(boolean bcd, int firstSetTime, int lastSetTime) {
        for (int i=0; i< recordCount*5; i +=5) {
            // In BCD mode the raw byte is the hour. Otherwise it extends the team number in steps
            // of 200, e.g. raw 1 and team 34 give 234.
            if (bcd) records[i+1] = bcd((byte)(records[i+4]&0xff));
            else records[i] += (records[i+4]&0xff)*200;
        }
        // Hours are rebuilt only from an ordered pair of set times within one day, and only when
        // the rollover count leads from the first set hour to the last. Otherwise the hour slots
        // stay as they were.
        if (!bcd && firstSetTime>=0 && lastSetTime>=0 && firstSetTime<=lastSetTime
                && firstSetTime<24*60*60 && lastSetTime<24*60*60) {
            if (getRecordCount() > 0) {
                int rollovers = countHourRollovers(true, firstSetTime, lastSetTime);
                if (firstSetTime/3600 + rollovers != lastSetTime/3600) return; // ignore times
                countHourRollovers(false, firstSetTime, lastSetTime);
                return;
            }
        }
    }

    public int getTeam(int index) {
        return (index >= 0 && index < recordCount)? records[index*5] :-1;
    }

    public String formatTime(int index) {
        // Negative hours and seconds of 60 or more print as xx; minutes print as stored.
        if (index >= 0 && index < recordCount)
            return String.format("%s:%02d:%s",
                    records[index*5 + 1] >= 0 ?
                            String.format("%02d", records[index*5 + 1]) : "xx",
                    records[index*5 + 2],
                    records[index*5 + 3] < 60 ?
                            String.format("%02d", records[index*5 + 3]) : "xx");
        return "xx:xx:xx";
    }
}
