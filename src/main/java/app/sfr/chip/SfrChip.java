/*
 * Models an SFR chip from its six-page header and parses its record pages. read fetches the
 * header, builds the chip, and can replace the header's last-page value with one found by scanning
 * the data pages. The constructor decodes the format date, serial, flags, last station and start
 * mark from fixed offsets. parseRecords turns data pages into SfrRecord marks, and fixMarks
 * adjusts their dates. Static helpers build read requests and encode serials, and writeByteCommand
 * builds the header update that AddRecordsCommand uses.
 */
package app.sfr.chip;

import app.chip.ChipState;
import app.chip.Mark;
import app.nfc.HexUtil.ReadRequest;
import app.nfc.HexUtil.ResponseMatcher;
import app.nfc.TagExecutor;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * SFR chip representation.
 * Has special meaning of the records meta-info.
 */
public class SfrChip extends ChipState {

    /**
     * Last used page number; 5 means no records, since data starts at page 6.
     */
    protected byte marks = 0;

    protected byte lastStation = 0;

    boolean special = false, autoOn = false, autoOff = false;

    protected GregorianCalendar formatDate;

    public static SfrChip read(TagExecutor executor, boolean markCount) throws IOException {
        if(!executor.transceive(SfrChip.headerRequest(), "get sfr header")) throw new IOException("getHeader:"+executor.getStatus());
        SfrChip chip = new SfrChip(executor.getResponse());
        if (markCount) {
            int length = readDataLength(executor);
            chip.setMarks(length);
        }
        return chip;
    }

    private void setMarks(int marks) {
        this.marks = (byte)(marks & 0xff);
    }

    protected static int decodeTime(byte data[], int i) {
        // Three base-200 digits taken from bytes i+1 to i+3, with byte i ignored; this is the
        // inverse of encodeNumber.
        return (data[i+3]&0xff)%200 + (data[i+2]&0xff)%200*200 + (data[i+1]&0xff)%200*200*200;
    }

    public static byte[] encodeNumber(int serial) {
        byte bb[] = new byte[4];
        bb[0] = 0;
        // E.g. 123456 gives 3, 17 and 56, since 3*40000 + 17*200 + 56 = 123456.
        bb[1] = (byte)(serial / 40000 % 200);
        bb[2] = (byte)(serial / 200 % 200);
        bb[3] = (byte)(serial % 200);
        return bb;
    }

    private static boolean isDate(GregorianCalendar d1, int diff, GregorianCalendar d) {
        return ChipState.sameDayOffset(d1, diff, d, 5);
    }

    public SfrChip(byte data[]) {
        super(0, 6, data);
        // Bytes 4-7 hold the format time, 12-15 the serial, 16-19 the flags, last station and last
        // page, and 20-23 the start mark.
        formatDate = new SfrRecord(this.data, 4).time;
        chipId = decodeTime(this.data, 12);
        this.marks = data[19];
        special = data[18] == 1;
        autoOn = data[18] == 2 && data[19] == 5;
        autoOff = data[16] == data[17] &&
                data[17] == data[18] &&
                data[18] == data[19] && data[19] == 3;
        // Special covers a flag of 1 in byte 18, autoOn (byte 18 = 2 and byte 19 = 5) and autoOff
        // (bytes 16-19 all equal to 3).
        special = special || autoOn || autoOff;
        lastStation = data[17];
        mark = new SfrRecord(this.data, 20);
    }

    public static ReadRequest readRequest(int blockCount) {
        return new ReadRequest((byte)6, blockCount - 6);
    }

    public static ReadRequest headerRequest() {
        return new ReadRequest((byte)0, 6);
    }

    public static int readDataLength(TagExecutor executor) throws IOException {
        if (!executor.transceive(readRequest(executor.getBlockCount()), "analyze chip")) throw new IOException(executor.getStatus());
        return findLastNonZero(executor.getResponse());
    }

    private static int findLastNonZero(byte[] data) {
        for(int i=data.length-1; i>=0; --i){
            // Data byte i belongs to page i/4 + 6. E.g. a last non-zero byte at index 9 gives page
            // 8, and an all-zero area gives 5.
            if(data[i]!=0) return i/4+6;
        }
        return 5;
    }

    @Override
    public String getTypeName() {
        if (!special) return "regular";
        else if (autoOn) return "autoOn";
            else if (autoOff) return "autoOff";
                else switch(mark.code) {
                    case 0:
                        return "unknown";
                    case 0xf0:
                        return "finish";
                    case 0xf2:
                        return "fast clear";
                    case 0xf3:
                        return "clear";
                    case 0xf1:
                        return "start";
                    case 250:
                        return "cut off";
                }
        return "unknown";
    }

    @Override
    public void attachMarks(Mark records[]) {
        if (records == null || records.length == 0) return;
        Calendar c = new GregorianCalendar();
        // Whole days from now to the first record, truncated toward zero. It is decremented once
        // when the start mark is set and ChipState.sameDayOffset matches it with the first record.
        int diff = (int) ((records[0].time.getTimeInMillis() - c.getTimeInMillis()) / 1000 / 60 / 60 / 24);
        if (mark.code != 0 && isDate(mark.time, diff, records[0].time)) --diff;
        isDate(formatDate, diff, mark.time);
    }

    @Override
    public int classifyMark(Mark mark) {
        switch(mark.code) {
            case 0xf1: return 1;
            case 0xf0: return 2;
            case 0xf2: return 3;
            case 250: return 4;
        }
        return 0;
    }

    @Override
    public byte getMarkCount() {
        // Pages 6 through marks each hold one record, so marks 8 gives 3, and 5 or less gives 0.
        return (byte)(marks-6>=0?marks-5:0);
    }

    @Override
    public String getName()     { return "SfrChipState"; }

    @Override
    public boolean isSpecial() { return special; }

    byte getMarks() {
        return marks;
    }

    public Mark[] parseRecords(byte[] body) {
        // Returns null for null input or for a length that is not a multiple of 4.
        if (body == null || body.length < 0 || (body.length % 4) != 0) return null;

        // marks is recomputed from the data, replacing the header value.
        setMarks(findLastNonZero(body));

        byte num = getMarkCount();
        Mark all[] = new Mark[num];
        int pos = 0;
        int step = 4;
        for (int index = 0; index+step <= body.length && pos < num; index += step) {
            all[pos++] = new SfrRecord(body, index);
        }
        return all;
    }

    public void fixMarks(Mark all[]) {
        int diff = 0;
        GregorianCalendar c = new GregorianCalendar();
        if (all != null) {
            // Walks from the newest record back, comparing each time with the one after it (the
            // first with now) and decrementing the day offset on each match.
            for (int i = all.length-1; i >= 0; --i) {
                if (isDate(all[i].time, diff, c)) --diff;
                c = all[i].time;
            }
        }
        attachMarks(all);
    }

    public byte getLastStation() {
        return lastStation;
    }

    public ResponseMatcher writeByteCommand(byte lastPage, byte lastStation) {
        // Writes page 4, header bytes 16-19, so lastStation lands in byte 17 and lastPage in byte
        // 19, where the constructor reads them back.
        return new ResponseMatcher((byte)4, new byte[]{0, lastStation, 0, lastPage});
    }

    @Override
    public String toString(){
            return String.format("chip: %d type: %s\n Marks: %d, last addr: %d\n Last Station: %d\n Format at: %tT\n Start id: %d, StartAt: %s",
            chipId, getTypeName(), getMarkCount() & 0xff,
            getMarks()&0xff,lastStation& 0xff,formatDate, mark.code, mark.getTimeText());
    }
}
