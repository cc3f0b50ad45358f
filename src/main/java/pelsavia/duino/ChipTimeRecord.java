/*
 * Converts between one mark and its 8-byte chip form. A mark is a station code plus a time in
 * whole seconds since the Unix epoch, and the chip form is two Hamming-coded 32-bit words.
 */
package pelsavia.duino;

import app.chip.Mark;
import app.sfr.codec.HammingCodec;

import java.util.GregorianCalendar;

public class ChipTimeRecord extends Mark {
    public ChipTimeRecord(int code) {
        this.code = code;
        // Starts at the current time; decodeRecord overwrites it with the decoded time.
        time = new GregorianCalendar();
    }

    public static ChipTimeRecord decodeRecord(HammingCodec hamming, byte[] buffer, int offset) {
        int word1 = DuinoChipState.decodeWord(hamming, buffer, offset);
        int word2 = DuinoChipState.decodeWord(hamming, buffer, offset + 4);
        // Validity is checked once after both words are decoded, so a failure in either word
        // rejects the record.
        if (!hamming.isValid()) {
            return null;
        }
        // In word1, bits 6-13 hold the code and bits 0-5 the top six bits of the seconds; word2
        // bits 0-25 hold the low 26 bits. Example: word1 = (0x21 << 6) | 1 and word2 = 5 give code
        // 0x21 and 67108869 seconds.
        int code = (word1 >> 6) & 0xff;
        int seconds = (word1 & ((1 << 6) - 1)) << 26;
        seconds |= word2 & ((1 <<26) - 1);
        long time = 1000L * seconds;
        ChipTimeRecord rec = new ChipTimeRecord(code);
        rec.time.setTimeInMillis(time);
        return rec;

    }

    public static byte[] encodeRecord(HammingCodec hamming, int code, GregorianCalendar time) {
        long timeSec = time.getTimeInMillis() / 1000;
        // Mirror of decodeRecord. Each encoded word is then written big-endian, giving half of a
        // 16-byte block.
        int word1 = ((code & 0xff) << 6) | (int)((timeSec >> 26) & ((1 << 6) - 1));
        int word2 = (int)(timeSec & ((1 << 26) - 1 ));
        word1 = hamming.encode(word1);
        word2 = hamming.encode(word2);
        return new byte[]{
                (byte)((word1 >> 24) & 0xff),
                (byte)((word1 >> 16) & 0xff),
                (byte)((word1 >> 8) & 0xff),
                (byte)(word1 & 0xff),
                (byte)((word2 >> 24) & 0xff),
                (byte)((word2 >> 16) & 0xff),
                (byte)((word2 >> 8) & 0xff),
                (byte)(word2 & 0xff)
        };
    }

}
