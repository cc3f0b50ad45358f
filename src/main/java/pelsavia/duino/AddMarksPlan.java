/*
 * Plans writes that append test marks to a duino chip after its last used mark. getCommands reads
 * the header and the end of the written data. When both lie on the chip, it limits the number of
 * marks to what is left and asks putData for one block write per block touched. putData fills each
 * 16-byte block with two 8-byte Hamming-coded records, with rising codes and times one minute
 * apart. The resulting matchers carry a page address, as MifareClassicBase.executeCommand expects.
 */
package pelsavia.duino;

import app.nfc.CommandProvider;
import app.nfc.HexUtil;
import app.nfc.TagExecutor;
import app.nfc.classic.MifareClassicBase;
import app.sfr.codec.HammingCodec;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * первая блок чипа 2
 * в каждом блоке хранятся две отметки
 * каждый 4й блок является служебным и пропускается
 */
public class AddMarksPlan extends CommandProvider {
    /**
     * Kept as given but at least 1; getCommands may write fewer marks.
     */
    private int markCount;

    public AddMarksPlan(int markCount) {
        // At least one mark is always requested.
        this.markCount = Math.max(markCount, 1);
    }


    /**
     * Returns one write per touched block, (count + extra + 1) / 2 of them; e.g. start 3, count 4
     * touches the blocks of marks 2-3, 4-5 and 6.
     */
    private HexUtil.ResponseMatcher[] putData(MifareClassicBase tag, DuinoChipState state, int start, int count)  {
        int extra = start % 2;
        HexUtil.ResponseMatcher ref[] = new HexUtil.ResponseMatcher[(count + extra + 1) / 2];
        // Codes start from the chip's mode; an odd start replaces this with the previous mark's
        // code.
        int currentCode = state.chipMode + 1;
        GregorianCalendar timestamp = new GregorianCalendar();
        HammingCodec hamming = new HammingCodec();
        byte[] writeBuffer = new byte[16];// buffer for repair last written block;
        // An odd start shares its block with mark start-1, so that block is read first and its
        // first half kept when the whole block is rewritten; codes then continue from that mark.
        if (extra != 0) {
            int last = start - 1;
            HexUtil.ReadRequest cmd = new HexUtil.ReadRequest((byte)DuinoChipState.addressOf(last), 1);
            if (!tag.transceive(cmd, "read last mark")) {
                tag.logStep("can't read last mark");
                return new HexUtil.ResponseMatcher[0];
            }
            // Only the first 8 bytes, the previous mark, are kept; the loop fills the second half.
            System.arraycopy(tag.getResponse(), 0, writeBuffer, 0, 8);
            ChipTimeRecord rec = ChipTimeRecord.decodeRecord(hamming, tag.getResponse(), 0);
            // If the previous record does not decode, codes go on as on a fresh chip.
            if (rec != null) {
                currentCode = rec.code;
            }
        }
        int k = 0;
        for (int i = 0; i < count; i++) {
            // Incremented before use, so a fresh chip starts at chipMode + 2 and a continued one
            // at the last code + 1.
            currentCode += 1;
            // Codes wrap to 0..239.
            int code = currentCode % 240;
            byte[] markWord = ChipTimeRecord.encodeRecord(hamming, code, timestamp);
            // Even marks fill the first half of a block and odd marks the second.
            int offset = (start + i) % 2 == 0 ? 0 : 8;
            System.arraycopy(markWord, 0, writeBuffer, offset, 8);
            // Consecutive marks are one minute apart, starting now.
            timestamp.add(Calendar.MINUTE, 1);
            if ((start + i) % 2 == 1) {
                byte addr = (byte)DuinoChipState.addressOf(start + i);
                // The page address is the block address times 4, which MifareClassicBase divides
                // back.
                ref[k] = new HexUtil.ResponseMatcher((byte)(addr * 4), writeBuffer);
                // Each block gets its own array; the one just handed over is not reused.
                writeBuffer = new byte[16];
                k += 1;
            }
        }
        // An odd end leaves a half-filled block that still has to be written, with its second half
        // zero.
        if ((start + count) % 2 == 1) {
            byte addr = (byte)DuinoChipState.addressOf(start + count - 1);
            ref[k] = new HexUtil.ResponseMatcher((byte)(addr * 4), writeBuffer);
        }
        return ref;
    }


    @Override
    public HexUtil.ResponseMatcher[] getCommands(TagExecutor executor) throws IOException {
        // Any executor other than MifareClassicBase makes this cast throw ClassCastException.
        MifareClassicBase tag = (MifareClassicBase)executor;
        DuinoChipState header;
        int end;
        try {
            header = DuinoChipState.readHeader(executor);
            end = DuinoChipState.findDataEnd(tag);
        } catch (IOException e) {
            // The executor's log is put in front, so the failure carries the steps that led to it.
            throw new IOException(executor.getLog() + "\nadd analyze: " + e.getMessage(), e);
        }
        int addr = DuinoChipState.addressOf(end);
        // An empty plan is returned, and nothing is written, when the header is unusable or the
        // next mark falls outside the chip.
        if (header == null || header.isInvalid() ||
                addr < 0 || addr >= executor.getBlockCount()) {
            return new HexUtil.ResponseMatcher[0];
        } else {
            // обрезаем блоки чтобы не зайти за пределы чипа
            int newCount = Math.min(this.markCount, (executor.getBlockCount() * 3 / 4 - 2) * 2 - end);
            return putData(tag, header, end, newCount);
        }
    }

}
