/*
 * Checks byte for byte the ISO 15693 request frames that NfcVFrames builds, against frames
 * assembled by hand. It also checks the reply helpers: the bit shift, error text, TI and ST
 * detection by UID, and NfcVPageWriter's chunk length.
 */
package app.nfc.commands;

import static app.nfc.commands.NfcVFrames.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NfcVFramesTest {
    static final byte[] UID = {1, 2, 3, 4, 5, 6, 0x07, (byte) 0xE0};

    /**
     * A frame is laid out as flags, then command, then the UID if there is one, then the remaining
     * bytes.
     */
    static byte[] frame(int flags, int command, byte[] uid, int... rest) {
        byte[] out = new byte[2 + uid.length + rest.length];
        out[0] = (byte) flags;
        out[1] = (byte) command;
        System.arraycopy(uid, 0, out, 2, uid.length);
        for (int i = 0; i < rest.length; i++) out[2 + uid.length + i] = (byte) rest[i];
        return out;
    }

    @Test
    public void iso15693RequestFrames() {
        byte[] none = {}, data = {9, 8, 7, 6, 5, 4, 3, 2, 1};
        // The addressed form carries the UID after the command, and its flags differ only by 0x30,
        // going from 0x12 to 0x22.
        assertArrayEquals(frame(0x12, 0x23, none, 6, 3), readMultiple((byte) 6, (byte) 3));
        assertArrayEquals(frame(0x22, 0x23, UID, 6, 3), readMultiple(UID, (byte) 6, (byte) 3));
        // writeSingle takes four data bytes from the given offset, so offset 1 of 9..1 gives 8, 7,
        // 6, 5. Its false argument gives flags 0x02, while writeTwo's true gives 0x12.
        assertArrayEquals(frame(0x02, 0x21, none, 5, 8, 7, 6, 5), writeSingle(false, (byte) 5, data, 1));
        assertArrayEquals(frame(0x22, 0x21, UID, 5, 8, 7, 6, 5), writeSingle(UID, (byte) 5, data, 1));
        // TI write two blocks: the IC maker code follows the command
        assertArrayEquals(frame(0x22, 0xA2, new byte[]{7, 1, 2, 3, 4, 5, 6, 7, (byte) 0xE0}, 4, 9, 8, 7, 6, 5, 4, 3, 2),
                writeTwo(UID, (byte) 4, data, 0));
        // writeTwo takes eight data bytes from the offset, here 9 down to 2.
        assertArrayEquals(frame(0x12, 0xA2, new byte[]{7}, 4, 9, 8, 7, 6, 5, 4, 3, 2), writeTwo(true, (byte) 4, data, 0));
        assertArrayEquals(frame(0x22, 0x25, UID), select(UID));
        assertArrayEquals(frame(0x22, 0x2B, UID), getSystemInfo(UID));
        assertTrue(isTi(UID));
        assertFalse(isSt(UID));
        byte[] st = UID.clone();
        // UID byte 6 decides between the two: 7 makes isTi true, and 2 makes isSt true.
        st[6] = 0x02;
        assertFalse(isTi(st));
        assertTrue(isSt(st));
    }

    @Test
    public void replyRules() {
        byte[] shifted = {0x01, 0x22, 0x44, 0x66, (byte) 0x88, 0};
        // A reply starting with 0x01 is shifted. 0x22, 0x44, 0x66 and 0x88 come back as 0x11 to
        // 0x44, and the first byte is cleared.
        assertTrue(shiftBitsLeft(shifted, 1));
        assertArrayEquals(new byte[]{0, 0x11, 0x22, 0x33, 0x44}, Arrays.copyOf(shifted, 5));
        byte[] plain = {0, 0x11, 0x22, 0x33, 0x44};
        // A reply already starting with 0 gives false.
        assertFalse(shiftBitsLeft(plain, 1));
        assertEquals("block not available", errorMessage((byte) 0x10));
        // An unknown code is shown in hex: 0x42 gives "error 42".
        assertEquals("error 42", errorMessage((byte) 0x42));
        // ST chips read in 32-block rows
        assertEquals(24, NfcVPageWriter.chunkLength(70, 40));
        // From block 40 the next row boundary is 64, which gives 24. From 64, only 70 - 64 = 6
        // blocks are left.
        assertEquals(6, NfcVPageWriter.chunkLength(70, 64));
    }
}
