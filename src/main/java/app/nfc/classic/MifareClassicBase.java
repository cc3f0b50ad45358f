/*
 * Reads and writes duino chips through MIFARE Classic or, when the tag is not Classic, through
 * MIFARE Ultralight, always in 16-byte units. transceive fills response with a run of blocks.
 * executeCommand writes a command's expected bytes block by block, reporting progress, and then
 * may read them back through verify, which reuses transceive. The last authenticated sector is
 * cached in sector, so a run of blocks in one sector authenticates once. Any I/O error or failed
 * authentication resets the cache to -1, so the next access authenticates again.
 */
package app.nfc.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;

import app.nfc.HexUtil;
import app.nfc.TagExecutor;

import java.io.IOException;
import java.util.Arrays;

/**
 * Executor for duino chips, in 16-byte blocks: MIFARE Classic blocks (sectors opened with key A,
 * the default key), or on MIFARE Ultralight block n = pages 4n..4n+3. Reads take a block address,
 * commands a 4-byte page address (header at page 4 = block 1). A span of blocks skips every
 * fourth one (the sector trailers), as DuinoChipState.toRawAddress does.
 */
public class MifareClassicBase extends TagExecutor {
    private final MifareClassic classic;
    private final MifareUltralight ultralight;
    /**
     * -1 means no sector is authenticated.
     */
    private int sector = -1;

    public MifareClassicBase(Tag tag) {
        super(tag);
        classic = MifareClassic.get(tag);
        ultralight = classic == null ? MifareUltralight.get(tag) : null;
    }

    private static int next(int block) {
        // Pre-increments, then skips a block whose index mod 4 is 3: next(1) is 2, next(2) is 4,
        // next(6) is 8.
        return ++block % 4 == 3 ? block + 1 : block;
    }

    private boolean authenticate(int block) throws IOException {
        int s = classic.blockToSector(block);
        // A cached sector is not authenticated again, even when its blocks are reached through a
        // different operation.
        if (s != sector && !classic.authenticateSectorWithKeyA(s, MifareClassic.KEY_DEFAULT)) {
            sector = -1;
            return fail("cannot authenticate sector %d", s);
        }
        sector = s;
        return true;
    }

    @Override
    public boolean transceive(HexUtil.ReadRequest command, String hint) {
        byte[] out = new byte[16 * command.count];
        int block = command.start & 0xff;
        try {
            for (int i = 0; i < command.count; i++, block = next(block)) {
                if (classic != null && !authenticate(block)) return false;
                // On Ultralight, block n is read as four pages starting at page 4n, which
                // readPages returns as 16 bytes.
                byte[] data = classic != null ? classic.readBlock(block) : ultralight.readPages(block * 4);
                System.arraycopy(data, 0, out, i * 16, 16);
            }
        } catch (IOException e) {
            sector = -1;
            return logError(e, hint);
        }
        response = out;
        return true;
    }

    /** A command that is not forward is written from its last block back, as NfcVPageWriter does. */
    @Override
    public boolean executeCommand(HexUtil.ResponseMatcher command, ProgressListener progressListener) {
        int count = command.expected.length / 16;
        int[] blocks = new int[count];
        // The opcode holds a page address, so dividing by 4 gives the first block: opcode 8 is
        // block 2. Addresses are listed first, so a backward write skips the same trailer blocks
        // as a forward one.
        for (int i = 0, block = (command.opcode & 0xff) / 4; i < count; i++, block = next(block)) {
            blocks[i] = block;
        }
        try {
            for (int i = 0; i < count; i++) {
                // With forward false, n runs from count-1 down to 0, so three blocks are written
                // in the order 2, 1, 0.
                int n = command.forward ? i : count - 1 - i;
                byte[] data = Arrays.copyOfRange(command.expected, n * 16, n * 16 + 16);
                if (classic != null) {
                    if (!authenticate(blocks[n])) return false;
                    classic.writeBlock(blocks[n], data);
                } else {
                    for (int p = 0; p < 4; p++) {
                        ultralight.writePage(blocks[n] * 4 + p, Arrays.copyOfRange(data, p * 4, p * 4 + 4));
                    }
                }
                // Cancellation is checked only after a block is fully written, so a cancel leaves
                // the earlier blocks written.
                if (progressListener.isCancelled()) return false;
                progressListener.addProgress(1);
            }
        } catch (IOException e) {
            sector = -1;
            return logError(e, "write block");
        }
        // Without verify, the result is true once every write succeeds.
        return !command.verify || verify(command);
    }

    @Override
    protected boolean verify(HexUtil.ResponseMatcher command) {
        // The page address is turned back into a block address for the read, with one block per 16
        // expected bytes.
        if (!transceive(new HexUtil.ReadRequest((byte) ((command.opcode & 0xff) / 4), command.expected.length / 16), "verify")) {
            return false;
        }
        String err = command.findMismatch(getResponse(), 0);
        return err == null || fail("verify failed: " + err);
    }

    /**
     * Number of 16-byte blocks: the Classic block count; on Ultralight pages 0-3 and the data area
     * that the capability container (page 3, byte 2) gives in 8-byte units.
     */
    @Override
    public int getBlockCount() {
        if (classic != null) return classic.getBlockCount();
        try {
            // Example: a capability byte of 18 gives 144 data bytes, which is 9 blocks, plus one
            // block for pages 0-3: 10 in all.
            return 1 + (ultralight.readPages(3)[2] & 0xff) / 2;
        } catch (IOException e) {
            logError(e, "get memory size");
            // 4 blocks cover pages 0-15 when the size cannot be read.
            return 4;
        }
    }

    @Override
    public int commandCost(HexUtil.ResponseMatcher command) {
        // One step per block, matching the addProgress(1) made for each block in executeCommand.
        return command.expected.length / 16;
    }
}
