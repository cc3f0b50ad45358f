/*
 * Appends test records to an SFR chip after the ones it already holds. getCommands reads the
 * header and the last used page, and stops on unformatted or special chips or when fewer than two
 * free pages remain. It then passes the clamped count to buildRecords, which builds the 4-byte
 * records in one buffer. The result is two writes: the records at the first free page, then the
 * header update with the new last page and last station.
 */
package app.sfr.chip;

import app.nfc.CommandProvider;
import app.nfc.HexUtil.ResponseMatcher;
import app.nfc.TagExecutor;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Adds records to the chip.
 */
public class AddRecordsCommand extends CommandProvider {

    private final int count;

    public AddRecordsCommand(int count) {
        this.count = Math.max(count, 1);
    }

    private ResponseMatcher[] buildRecords(SfrChip chip, int rec) {
        byte records[] = new byte[4 * rec];
        int st = chip.getLastStation() & 0xff;
        GregorianCalendar time = new GregorianCalendar();
        boolean hasStart = true;
        // The first seven records use this fixed station sequence, starting with 241 (start).
        // Later records continue from the last one, adding 1 and wrapping modulo 240, with 251
        // mapped to 31.
        int builtIn[] = {0xF1, 0x1F, 0x20, 0xF0, 0x1F, 0x20, 240};
        for (int i=0; i < rec; ++i) {
            boolean builtInRec = i < builtIn.length;
            if (builtInRec) {
                st = builtIn[i];
            } else {
                ++st;
            }
            if (st == 251) {
                st = 31;
            } else {
                if (!builtInRec) st = st % 240;
            }
            byte nrec[] = SfrRecord.encodeRecord((byte)(st&0xff), time);
            System.arraycopy(nrec, 0, records, i * 4, 4);
            if (i == 0) hasStart = hasStart && st == 241;
            // Time step after each record: after 241 the clock goes back 7080 s, after 240 it goes
            // forward 5310 s, and otherwise forward 1770 s.
            int deltaRecord = st == 241? -7080 :
                    (st==240? 5310 : 1770);
            time.add(Calendar.SECOND, deltaRecord);
        }
        byte m = chip.getMarks();
        // m is the last used page, so the records go to pages m+1 through m+rec. E.g. m = 10 and
        // rec = 3 write pages 11-13 and store 13 as the last page. On an empty chip (m = 5) with a
        // start record first, writing begins one page earlier.
        if (m == 5 && hasStart) --m;
        return new ResponseMatcher[] {
                new ResponseMatcher((byte)(m+1), records),
                chip.writeByteCommand((byte)(m+rec), (byte)(st&0xff))
        };
    }

    @Override
    public ResponseMatcher[] getCommands(TagExecutor executor) throws IOException {
        SfrChip chip;
        int rec;
        try {
            chip = SfrChip.read(executor, true);
            rec = executor.getBlockCount();
            if (chip == null) return new ResponseMatcher[0];
            byte marks = chip.getMarks();
            if (marks == 0 || chip.isSpecial()) return new ResponseMatcher[0];
            // After this, rec is one more than the number of free pages after the last used one,
            // so rec-1 below is the free page count.
            rec -= marks;
            if (rec <= 1) return new ResponseMatcher[0];
        } catch (IOException e) {
            throw new IOException(executor.getLog() + "\nadd analyze: " + e.getMessage(), e);
        }
        return buildRecords(chip, Math.min(count, rec-1));
    }
}
