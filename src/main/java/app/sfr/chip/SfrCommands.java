/*
 * Builds the byte patterns that drive an SFR chip: fixed four-byte control words, a date range,
 * station and minute settings, state changes, mark selection and acknowledgement. Times are
 * encoded as SfrRecord records (BCD seconds, minutes and hours plus a code byte), and station and
 * minute values as two BCD bytes. Each CommandProvider is built with 4 as its first argument.
 * writeRecordCommand instead returns a backward ResponseMatcher for page 0.
 */
package app.sfr.chip;

import app.nfc.CommandProvider;
import app.nfc.HexUtil.ResponseMatcher;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class supplies command sequences for different chip operations.
 */
public abstract class SfrCommands {

    private static final byte readAddr[] = {00, 00, 0x25, 0};

    private static final byte readHeader[] = {02, 00, 02, 02};

    public static CommandProvider readHeaderCommand() {
        return new CommandProvider((byte) 4, readHeader);
    }

    private static final byte endTime[] = {05, 05, 05, 05};

    private static final byte rangeCom[] = {00, 00, 06, 06};

    public static CommandProvider rangeCommand(GregorianCalendar from,
                                               GregorianCalendar to) {
        // Four pages: the range control word, an empty page, the from time and the to time, each
        // time with code 0.
        byte data[] = new byte[16];
        System.arraycopy(rangeCom, 0, data, 0, rangeCom.length);
        byte rfrom[] = SfrRecord.encodeRecord((byte) 0, from);
        System.arraycopy(rfrom, 0, data, 2 * 4, rfrom.length);
        rfrom = SfrRecord.encodeRecord((byte) 0, to);
        System.arraycopy(rfrom, 0, data, 3 * 4, rfrom.length);
        return new CommandProvider((byte) 4, data);
    }

    private static final byte getState[] = {00, 00, 01, 00};

    public static CommandProvider endCommand() {
        return new CommandProvider((byte) 4, endTime);
    }

    /**
     * Builds a backward write of the chip header with the given serial number.
     */
    public static ResponseMatcher writeRecordCommand(int serialNumber,
                                                     int totalRec) {
        // Covers pages 0 through totalRec+5, all zero except the fields set below; e.g. totalRec 3
        // gives 36 bytes, pages 0-8.
        byte bb[] = new byte[4 * (totalRec + 6)];
        byte entry[] = SfrRecord.encodeRecord((byte) 0, new GregorianCalendar());
        // SfrChip reads page 1 (bytes 4-7) back as the format time and page 3 (bytes 12-15) as the
        // serial.
        System.arraycopy(entry, 0, bb, 1 * 4, 4);
        entry = SfrChip.encodeNumber(serialNumber);
        System.arraycopy(entry, 0, bb, 3 * 4, entry.length);
        // Byte 19 is the last-page field; 5 marks a chip without records.
        bb[19] = 5;
        ResponseMatcher res = new ResponseMatcher((byte) 0, bb);
        res.forward = false;
        return res;
    }

    private static final byte setTimeA[] = {00, 00, 9, 1};
    private static final byte setTimeB[] = {00, 00, 9, 2};

    private static final byte setMinutes[] = {00, 00, 9, 3};

    public static CommandProvider stationTimeCommand(boolean isSetTime, int station) {
        // Station as two BCD bytes, low pair first: 1234 gives 0x34 and 0x12, followed by the mode
        // bytes 9,1 (set time) or 9,2.
        byte minutes[] = {SfrRecord.encodeBcd(station % 100), SfrRecord.encodeBcd(station / 100),
                00, 0};
        System.arraycopy(isSetTime ? setTimeA : setTimeB, 2, minutes, 2, 2);
        return new CommandProvider((byte) 4, minutes);
    }

    public static CommandProvider minuteCommand(int minutes) {
        // E.g. 125 minutes gives 0x05 (minutes) and 0x02 (hours), followed by 9, 3.
        byte mb[] = {SfrRecord.encodeBcd(minutes % 60), SfrRecord.encodeBcd(minutes / 60),
                00, 0};
        System.arraycopy(setMinutes, 2, mb, 2, 2);
        return new CommandProvider((byte) 4, mb);
    }

    /**
     * Sets the state of the chip.
     */
    public static CommandProvider stateCommand(byte st) {
        // Three pages: the state control word, the time record and the readAddr word.
        byte bb[] = new byte[12];
        GregorianCalendar now = new GregorianCalendar();
        // The encoded time is set 3.5 seconds ahead, and the state code becomes the record's code
        // byte.
        now.add(Calendar.MILLISECOND, 3500);
        System.arraycopy(getState, 0, bb, 0 * 4, getState.length);
        byte any[] = SfrRecord.encodeRecord(st, now);
        System.arraycopy(any, 0, bb, 1 * 4, any.length);
        System.arraycopy(readAddr, 0, bb, 2 * 4, readAddr.length);
        return new CommandProvider((byte) 4, bb);
    }

    private static final byte selectMark[] = {00, 00, 02, 05};

    /**
     * Selects the given mark; marks outside 2..15 and mark 5 use the default selection.
     */
    public static CommandProvider markCommand(int mark) {
        // markHeads has null entries at 0, 1 and 5, so those marks and out-of-range marks fall
        // back to selectMark, which holds the bytes markHeads[5] would.
        byte cm[] = mark < 2 || mark > 15 || mark == 5 ?
                selectMark : SfrCommands.markHeads[mark];
        return new CommandProvider((byte)4, cm);
    }

    private static final byte ack[] = {03, 03, 03, 03};

    public static CommandProvider ackCommand() {
        return new CommandProvider((byte) 4, ack);
    }

    /**
     * Selection commands indexed by mark.
     */
    private static final byte[] markHeads[] = {
            null, null,
            {00, 00, 02, 0x02},
            {00, 00, 02, 0x03},
            {00, 00, 02, 0x04},
            null,
            {00, 00, 02, 0x06},
            {00, 00, 02, 0x07},
            {00, 00, 02, 0x08},
            {00, 00, 02, 0x09},
            {00, 00, 02, 0x0a},
            {00, 00, 02, 0x0b},
            {00, 00, 02, 0x0c},
            {00, 00, 02, 0x0d},
            {00, 00, 02, 0x0e},
            {00, 00, 02, 0x0f},
    };
}
