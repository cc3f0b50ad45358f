/*
 * Models the chip's header block together with the static layout arithmetic that reading and init
 * code share. The constructor parses the 16-byte header read from raw block 1. toRawAddress,
 * addressOf and maxMarks map mark slots, two per block from data block 2 upward, onto raw block
 * numbers. findDataEnd binary-searches the chip for the first empty slot. Marks themselves are not
 * stored; attachMarks keeps only their count.
 */
package pelsavia.duino;

import app.nfc.HexUtil;
import app.nfc.TagExecutor;
import app.nfc.classic.MifareClassicBase;
import app.chip.ChipState;
import app.chip.Mark;
import app.sfr.codec.HammingCodec;

import java.io.IOException;
import java.util.Arrays;

public class DuinoChipState extends ChipState {
    public byte status = 0;

    protected byte chipMode = 0x0;
    protected boolean extended = false;
    private int flagByte = 0;
    private int formatVersion;
    private int initTime = 0;
    private int markCount;

    /**
     * Bytes 0-1 and 4-7 are big-endian; InitPlan writes the init time in seconds into bytes 4-7,
     * which land in initTime here.
     */
    public DuinoChipState(byte[] block) {
        // Byte 2 is the flag field and byte 3 the format version, each read as unsigned; only flag
        // value 0xff is treated specially.
        super(0, 4, block);
        chipCode = (block[0] & 0xff) << 8 | (block[1] & 0xff);
        flagByte = block[2] & 0xff;
        formatVersion = block[3] & 0xff;
        initTime = (block[4] & 0xff) << 24 | (block[5] & 0xff) << 16 |
                (block[6] & 0xff) << 8 | block[7] & 0xff;

        extended = flagByte == 0xff;
        markCount = 0;
    }

    public static final byte[] zeroBlock = new byte[]{
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};

    public static final byte[] zeroWord = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0
    };


    /** получить номер блока по номеру чипа логический -> чиповый */
    public static int addressOf(int chipN) {
        // Example: slot 5 lies in data block 5 / 2 + 2 = 4, which is raw block 5.
        return toRawAddress(chipN / 2 + 2);
    }

    /**
     * @return декодированное 4байтное слово
     */
    public static int decodeWord(HammingCodec codec, byte[] bytes, int offset) {
        // Bytes are assembled big-endian before decoding. Callers check the codec's isValid()
        // afterwards, as decodeRecord does.
        int word = (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 |
                  + (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
        return codec.decode(word);
    }

    /**
     * находит адрес завершающего нуля.
     */
    public static int findDataEnd(MifareClassicBase tag) throws IOException {
        // Searches data block numbers between 1 and dataSize, translating each probe with
        // toRawAddress. A fully zero block moves top down, a full block moves bot up, and a block
        // whose second half alone is zero ends the search at once. When the loop ends, the result
        // is the slot just after block bot; on a blank chip this narrows to bot 1 and returns 0.
        int dataSize = tag.getBlockCount() * 3 / 4;
        int top = dataSize;
        int mid = (dataSize + 1) / 2;
        int bot = 1;
        while (mid > bot && mid < top) {
            HexUtil.ReadRequest cmd = new HexUtil.ReadRequest(
                    (byte)DuinoChipState.toRawAddress(mid), 1);
            if (!tag.transceive(cmd,
                    String.format("get duino len at %d (block %d) ",
                    mid, DuinoChipState.toRawAddress(mid)))) {
                // A failed probe read aborts the search with the tag status.
                throw new IOException("getHeader: " + tag.getStatus());
            }
            if (Arrays.equals(DuinoChipState.zeroBlock, tag.getResponse())) {
                top = mid;
                mid = (top + bot) / 2;
                continue;
            }
            if (DuinoChipState.matchesAt(DuinoChipState.zeroWord, tag.getResponse(), 8)) {
                // The first half holds a mark and the second half is empty, so the empty slot
                // index is (mid - 2) * 2 + 1; for mid 24 that is 45.
                mid = (mid - 2) * 2 + 1;
                return mid;
            }

            bot = mid;
            mid = (top + bot) / 2;
        }
        // compute mark number
        return  (mid - 2) * 2 + 2;
    }

    public static DuinoChipState readHeader(TagExecutor tag) throws IOException {
        // The header is read from raw block 1.
        HexUtil.ReadRequest cmd = new HexUtil.ReadRequest((byte)1, 1);
        if (!tag.transceive(cmd, "get duino header")) {
            throw new IOException("getHeader: " + tag.getStatus());
        }
        return new DuinoChipState(tag.getResponse());
    }

    public static int toRawAddress(int dataAddr) {
        // One raw block is skipped after every three: data blocks 0-2 map to raw 0-2, 3 to 4, and
        // 6 to 8. Raw blocks 3, 7, 11 and so on are never addressed.
        return dataAddr + dataAddr / 3;
    }

    public static int maxMarks(int totalBlocks) {
        // Three of every four blocks carry data, two of those are not mark blocks, and each
        // remaining block holds two marks; 64 blocks give 92.
        return (totalBlocks * 3 / 4 - 2) * 2;
    }

    private static boolean matchesAt(byte[] needle, byte[] haystack, int offset) {
        int n = needle.length;
        // A window that runs past the end yields false instead of an index exception, so a
        // response shorter than 16 bytes never matches at offset 8.
        if (offset < 0 || haystack.length - offset < n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (needle[i] != haystack[i + offset]) {
                return false;
            }
        }
        return true;
    }





    @Override
    public void attachMarks(Mark[] records) {
        // Only the count is kept; null and empty both give zero.
        if (records != null && records.length != 0) {
            markCount = records.length;
        } else {
            markCount = 0;
        }
    }

    @Override
    public int classifyMark(Mark record) {
        // 0xf0 and 0xf5 are the same values that ReaderFactory sends from commandAuthenticate and
        // commandDefault.
        switch (record.code) {
            case 0xf0:return 1;
            case 0xf5: return 2;
            default: return 0;
        }
    }

    @Override
    public byte getMarkCount() {
        // Truncated to a byte: 300 marks report 44, and counts from 128 to 255 read as negative as
        // a Java signed byte.
        return (byte)(markCount & 0xff);
    }

    @Override
    public String getName() {
        return "DuinoChipState";
    }

    /** The chip code InitPlan writes into bytes 0-1. */
    @Override
    public int getNumber() {
        return chipCode;
    }

    /** A ChipCommand frame (flag byte 0xff) carries a station command. */
    @Override
    public boolean isSpecial() {
        return extended;
    }

    public int getFormatVersion() {
        return formatVersion;
    }
}
