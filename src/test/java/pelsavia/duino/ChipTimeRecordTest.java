/*
 * Round-trips a mark through ChipTimeRecord with a HammingCodec. The code and time must survive
 * any single flipped bit among the first 64. Two flipped bits in the same 32-bit word must make
 * decodeRecord return null.
 */
package pelsavia.duino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;

import app.sfr.codec.HammingCodec;

@RunWith(RobolectricTestRunner.class)
public class ChipTimeRecordTest {
    @Test
    public void aMarkSurvivesOneFlippedBitAndReportsTwo() {
        HammingCodec codec = new HammingCodec();
        GregorianCalendar time = new GregorianCalendar();
        time.setTimeInMillis(1_700_000_123_000L);
        byte[] bytes = ChipTimeRecord.encodeRecord(codec, 0xf5, time);

        ChipTimeRecord mark = ChipTimeRecord.decodeRecord(codec, bytes, 0);
        assertEquals(0xf5, mark.code);
        assertEquals(1_700_000_123_000L, mark.time.getTimeInMillis());

        for (int bit = 0; bit < 64; bit++) {
            byte[] flipped = bytes.clone();
            flipped[bit / 8] ^= 1 << bit % 8;
            mark = ChipTimeRecord.decodeRecord(codec, flipped, 0);
            assertEquals("bit " + bit, 0xf5, mark.code);
            assertEquals("bit " + bit, 1_700_000_123_000L, mark.time.getTimeInMillis());
            // Adding 9 modulo 32 stays inside the word and never lands on the first bit: bit 5
            // pairs with 14, bit 30 with 7 and bit 40 with 49.
            int second = bit / 32 * 32 + (bit + 9) % 32; // another bit of the same word
            flipped[second / 8] ^= 1 << second % 8;
            assertNull("bits " + bit, ChipTimeRecord.decodeRecord(codec, flipped, 0));
        }
    }
}
