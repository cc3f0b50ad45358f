/*
 * Builds raw ISO 15693 request frames as byte arrays and interprets replies. Every builder goes
 * through frame, which writes the flags and the command, adds the IC maker byte only for the
 * two-block write, then the UID when one is given, then the parameters. blocks builds those
 * parameters as one address byte followed by 4 or 8 data bytes taken from the caller's array at
 * offset. The flags choose plain, selected or addressed mode, and only addressed frames carry a
 * UID. isTi and isSt read UID byte 6 to tell which commands suit a tag.
 */
package app.nfc.commands;

/**
 * ISO 15693 request frames for NfcVPageWriter: flags, command, [IC maker for custom commands],
 * [UID as the tag reports it], parameters. Replies start with a flags byte; its low bit marks an
 * error whose code is byte 1.
 */
public abstract class NfcVFrames {
    private static final byte PLAIN = 0x02, SELECTED = 0x12, ADDRESSED = 0x22; // high data rate
    private static final byte WRITE_SINGLE = 0x21, READ_MULTIPLE = 0x23, SELECT = 0x25,
            GET_SYSTEM_INFO = 0x2B, WRITE_TWO = (byte) 0xA2;
    private static final byte TI = 0x07, ST = 0x02; // IC maker codes, UID byte 6

    private static byte[] frame(byte flags, byte command, byte[] uid, byte[] params) {
        // Example: writeTwo with an 8-byte UID gives 3 + 8 + 9 = 20 bytes; writeSingle without a
        // UID gives 2 + 5 = 7.
        int head = command == WRITE_TWO ? 3 : 2;
        int idLength = uid == null ? 0 : uid.length;
        byte[] out = new byte[head + idLength + params.length];
        out[0] = flags;
        out[1] = command;
        if (head == 3) out[2] = TI;
        // The UID is copied in the order given; no byte reversal happens here.
        if (uid != null) System.arraycopy(uid, 0, out, head, idLength);
        System.arraycopy(params, 0, out, head + idLength, params.length);
        return out;
    }

    private static byte[] blocks(byte addr, byte[] data, int offset, int length) {
        byte[] out = new byte[length + 1];
        out[0] = addr;
        // The data array must hold offset + length bytes, or arraycopy throws.
        System.arraycopy(data, offset, out, 1, length);
        return out;
    }

    /** Read multiple blocks of the selected tag; count is the block count - 1. */
    public static byte[] readMultiple(byte start, byte count) {
        return frame(SELECTED, READ_MULTIPLE, null, new byte[]{start, count});
    }

    /** Read multiple blocks of the tag with this UID; count is the block count - 1. */
    public static byte[] readMultiple(byte[] uid, byte start, byte count) {
        return frame(ADDRESSED, READ_MULTIPLE, uid, new byte[]{start, count});
    }

    public static byte[] writeSingle(boolean selected, byte addr, byte[] data, int offset) {
        return frame(selected ? SELECTED : PLAIN, WRITE_SINGLE, null, blocks(addr, data, offset, 4));
    }

    public static byte[] writeSingle(byte[] uid, byte addr, byte[] data, int offset) {
        return frame(ADDRESSED, WRITE_SINGLE, uid, blocks(addr, data, offset, 4));
    }

    /** Two blocks in one write (TI custom command 0xA2). */
    public static byte[] writeTwo(byte[] uid, byte addr, byte[] data, int offset) {
        return frame(ADDRESSED, WRITE_TWO, uid, blocks(addr, data, offset, 8));
    }

    public static byte[] writeTwo(boolean selected, byte addr, byte[] data, int offset) {
        return frame(selected ? SELECTED : PLAIN, WRITE_TWO, null, blocks(addr, data, offset, 8));
    }

    /** Select. */
    public static byte[] select(byte[] uid) {
        return frame(ADDRESSED, SELECT, uid, new byte[0]);
    }

    /** Get system info. */
    public static byte[] getSystemInfo(byte[] uid) {
        return frame(ADDRESSED, GET_SYSTEM_INFO, uid, new byte[0]);
    }

    /** TI tags: 64 blocks, two-block writes. */
    public static boolean isTi(byte[] uid) {
        // UIDs of 6 bytes or fewer are never recognized.
        return uid.length > 6 && uid[6] == TI;
    }

    /** ST tags: full system info; multi-block reads stay within 32-block sectors. */
    public static boolean isSt(byte[] uid) {
        return uid.length > 6 && uid[6] == ST;
    }

    public static boolean hasErrorFlag(byte b) {
        // Example: a reply starting 0x01 0x10 is an error with code 0x10, block not available; a
        // first byte of 0x00 marks success.
        return (b & 1) != 0;
    }

    /**
     * A read reply one byte longer than its blocks need carries one extra leading bit (bits go
     * low bit first): it is dropped in place and true returned.
     */
    public static boolean shiftBitsLeft(byte[] response, int blockCount) {
        // Example: for 2 blocks a plain reply is 1 flags byte plus 8 data bytes, 9 in all; only a
        // 10-byte reply is shifted.
        if (response.length != blockCount * 4 + 2) return false;
        for (int i = 0; i < response.length - 1; i++) {
            // Each byte takes its low seven bits from its own bits 1-7 and its top bit from bit 0
            // of the next byte, so the array moves down by one bit; the last byte is left as it
            // was.
            response[i] = (byte) ((response[i] & 0xff) >>> 1 | response[i + 1] << 7);
        }
        return true;
    }

    public static String errorMessage(byte code) {
        switch (code) {
            case 0x01: return "command not supported";
            case 0x02: return "command not recognized";
            case 0x03: return "option not supported";
            case 0x0F: return "unknown error";
            case 0x10: return "block not available";
            case 0x11: return "block already locked";
            case 0x12: return "block locked";
            case 0x13: return "block not programmed";
            case 0x14: return "block not locked";
            // Other codes show as two hex digits; a byte 0xA3 gives error A3.
            default: return String.format("error %02X", code);
        }
    }
}
