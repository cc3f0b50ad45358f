/*
 * Prepares a chip under a new chip code. DuinoChipState.findDataEnd first measures how many slots
 * hold marks. The plan then returns a command that zeroes those blocks, only when there are any,
 * followed by one that writes a fresh header frame.
 */
package pelsavia.duino;

import app.nfc.CommandProvider;
import app.nfc.HexUtil;
import app.nfc.TagExecutor;
import app.nfc.classic.MifareClassicBase;

import java.io.IOException;

public class InitPlan extends CommandProvider {
    private int chipCode;

    public InitPlan(int code) {
        this.chipCode = code;
    }

    private static byte[] buildInitFrame(int chipCode) {
        // Seconds since the Unix epoch in 32 bits, which DuinoChipState reads back from bytes 4-7.
        // Version 103 is the lowest ChipReader accepts, and flag 3 is not 0xff, so the header does
        // not read as a command frame.
        int timestamp = (int)(System.currentTimeMillis() / 1000);
        return new byte[]{
                 (byte)((chipCode >> 8) & 0xff),
                 (byte)((chipCode) & 0xff),
                 3, 103,// flags, format version
                (byte)((timestamp >> 24) & 0xff),
                (byte)((timestamp >> 16) & 0xff),
                (byte)((timestamp >> 8) & 0xff),
                (byte)((timestamp >> 0) & 0xff),
                 0, 0, 0, 0, 0, 0, 0, 0
        };
    }

    @Override
    public HexUtil.ResponseMatcher[] getCommands(TagExecutor executor) throws IOException {
        int end;
        try {
            end = DuinoChipState.findDataEnd((MifareClassicBase)executor);
        } catch (IOException e) {
            // The executor log is prepended to the message, and the original exception stays
            // attached as the cause.
            throw new IOException(executor.getLog() + "\ninit chip analyze: " + e.getMessage(), e);
        }
        // Two slots per block, rounded up: end 45 gives 23 blocks, a 368-byte zero buffer; end 0
        // gives no clearing command and a one-element array.
        int blockCount = (end + 1) / 2;
        int i = 0;
        HexUtil.ResponseMatcher[] commands = new HexUtil.ResponseMatcher[blockCount <= 0 ? 1 : 2];

        if (blockCount > 0) {
            // set zero block
            commands[i] = new HexUtil.ResponseMatcher((byte)8, new byte[blockCount * 16]);
            commands[i].forward = false;
            i++;
        }
        commands[i] = new HexUtil.ResponseMatcher((byte)4, buildInitFrame(chipCode));
        return commands;
    }
}
