/*
 * Reads every mark stored on a MIFARE Classic chip and packages the marks with the chip header as
 * a ReadingSession. DuinoChipState.readHeader parses raw block 1 first. Mark slots are then walked
 * in order through DuinoChipState.addressOf. Each raw block is fetched once and split into two
 * 8-byte records, which ChipTimeRecord.decodeRecord decodes. Reading stops at the first slot whose
 * first four bytes are zero, or at the maxMarks limit.
 */
package pelsavia.duino;

import app.course.ReadingSession;
import app.log.Logger;
import app.nfc.HexUtil;
import app.nfc.TagExecutor;
import app.nfc.classic.MifareClassicBase;
import app.sfr.chip.ReadRecordsCommand;
import app.sfr.codec.HammingCodec;

import java.io.IOException;

public class ChipReader extends ReadRecordsCommand {
    private ReadingSession readChip(MifareClassicBase chip) throws IOException {
        DuinoChipState state;
        ChipTimeRecord[] records;
        try {
            state = DuinoChipState.readHeader(chip);
            // Formats below 103 are refused; InitPlan writes exactly 103 into this header byte.
            if (state.getFormatVersion() < 103) {
                throw new Exception("old sportIduino chip format");
            }
            HammingCodec hamming = new HammingCodec();
            // Upper bound on slots, two per mark block; a 64-block chip gives (64 * 3 / 4 - 2) * 2
            // = 92.
            int n = DuinoChipState.maxMarks(chip.getBlockCount());
            ChipTimeRecord[] decoded = new ChipTimeRecord[n];
            int lastAddr = -1;
            byte[] data = null;
            int i = 0;
            int j = 0;
            while (i < n) {
                int addr = DuinoChipState.addressOf(i);
                // Consecutive slots share a block: slots 0 and 1 map to raw block 2, and slots 2
                // and 3 to raw block 4. A block is therefore only fetched when the address
                // changes.
                if (addr != lastAddr) {
                    HexUtil.ReadRequest cmd = new HexUtil.ReadRequest((byte)addr, 1);
                    if (!chip.transceive(cmd, "read mark")) {
                        String message = String.format("error reading chip mark %d at block %d", i, addr);
                        throw new Exception(message);
                    }
                    data = chip.getResponse();
                }
                // The second slot of a block sits in bytes 8-15 of the response already held in
                // data.
                int offset = addr == lastAddr ? 8 : 0;
                if (data != null && data[offset] == 0 && data[offset + 1] == 0 &&
                        data[offset + 2] == 0 && data[offset + 3] == 0) {
                    break;// end of data
                }
                decoded[i] = ChipTimeRecord.decodeRecord(hamming, data, offset);
                // A failed Hamming check aborts the whole read instead of skipping the slot.
                if (data != null && decoded[i] == null) {
                    String message = String.format("Error decoding hamming: %s", HexUtil.toHex(data));
                    throw new Exception(message);
                }
                j += 1;
                i += 1;
                lastAddr = addr;
            }
            // Trims the array to the slots actually read; j always equals i at this point.
            records = new ChipTimeRecord[j];
            System.arraycopy(decoded, 0, records, 0, j);
            state.attachMarks(records);
        } catch (IOException e) {
            // Transport errors are logged and passed on unchanged, while the logic failures thrown
            // above are wrapped into IOException below.
            Logger.error(e, "error reading");
            throw e;
        } catch (Exception e) {
            Logger.warning(e, "logic errors");
            throw new IOException(e);
        }
        byte[] tagId = chip.getTagId();
        return new ReadingSession(tagId, state, records);
    }

    @Override
    public HexUtil.ResponseMatcher[] getCommands(TagExecutor executor) throws IOException {
        // The session goes into the inherited result field, and the empty array returns no
        // commands.
        result = readChip((MifareClassicBase)executor);
        return new HexUtil.ResponseMatcher[0];
    }
}
