/*
 * Exercises NFC-V writes on a tag for diagnostics. runTest decodes the mode into whether the UID
 * is sent and whether the tag is selected. It reads the header, the last page and the five pages
 * before it. It then writes one page and a five-page block with patterns that differ from what was
 * read. Executor flags are set for the test and reset to false at the end, and no commands are
 * returned for later execution.
 */
package app.sfr.chip;

import app.nfc.CommandProvider;
import app.nfc.HexUtil.ReadRequest;
import app.nfc.HexUtil.ResponseMatcher;
import app.nfc.TagExecutor;
import app.nfc.commands.NfcVPageWriter;

import java.io.IOException;
import java.util.Arrays;

/**
 * Command class for Chip tests
 */
public class NfcvTestCommand extends CommandProvider {
    private int testMode;

    /**
     * Test various commands depending on 'code'. Values of code:
     * <ul>
     *     <li>if even, no UID is used;</li>
     *     <li>code % 4 >=2 means the tag is selected before executing some commands.</li>
     * </ul>
     * @param code test code
     */
    public NfcvTestCommand(int code) {
        testMode = code;
    }

    /**
     * Results are only logged: a failed write leaves the status text in the log and the test goes
     * on.
     */
    private void writeAndCheck(NfcVPageWriter executor, int cmd, byte data[]) {
        boolean ok = executor.executeCommand(new ResponseMatcher((byte)cmd, data), null);
        if (!ok) executor.logStep(executor.getStatus());
    }

    @Override
    public ResponseMatcher[] getCommands(TagExecutor executor) throws IOException {
        return runTest((NfcVPageWriter) executor);
    }

    public ResponseMatcher[] runTest(NfcVPageWriter executor) throws IOException {
        int code = testMode;
        // E.g. code 3 is odd, so the UID is used, and 3 % 4 = 3 > 1, so the tag is selected.
        boolean noUid = code % 2 == 0;
        boolean select = code % 4 > 1;
        executor.logStep(String.format("test write nfcv  --------------  %s %s ---------------",
                noUid? "noUid" : "uid", select? "select" : "noSel"));
        int page;
        byte lastPageData[];
        int tailStart;
        byte tailData[];
        try {
            int blockCount = executor.getBlockCount();
            executor.logStep(String.format("memory size: %d", blockCount));
            // Read only so the header and mark count show in the log; the result is discarded.
            SfrChip.read(executor, true);

            executor.transceive(new ReadRequest((byte) (page = blockCount - 1), 1), "read tail");
            lastPageData = executor.getResponse();
            // With 64 blocks this reads page 63 alone and then pages 58-62, which is 20 bytes and
            // matches the 20-byte tail pattern.
            executor.transceive(new ReadRequest((byte) (tailStart = blockCount - 6), 5), "read tail");
            tailData = executor.getResponse();
        } catch (IOException e) {
            throw new IOException(executor.getLog() + "\ntest analyze: " + e.getMessage(), e);
        }
        byte resetBytes[] = {5, 6, 7, 8};
        // If the page already holds the pattern, another pattern is used so the write changes
        // memory and can be verified.
        if (Arrays.equals(lastPageData, resetBytes)) resetBytes = new byte[] {(byte) 0xF0, 0, 0, 0xf};// repeat different
        byte tailBytes[] = {1, 2, 3, 4, 5, 6, 7, 8, 0xc, 0xd, 0xe, (byte) 0xf,
                -96, -95, -94, -93, -5, -4, -3, -2};
        if (Arrays.equals(tailBytes, tailData)) tailBytes = new byte[] {(byte) 0xF0, 0, 0, 0,
                1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0x20, 0, 0, 0xf};// repeat different
        executor.setFailFast(true);
        executor.setNoId(noUid);
        if (select) {
            executor.select();
        }
        // Writes proceed only when the executor's selection state matches what the mode asked for.
        if (select == executor.getSelected()) {
            // try write and verify
            writeAndCheck(executor, page, resetBytes);

            // The executor may decline two-page writes, so the flag is read back after being set.
            executor.setCanHave2Page(true);
            if (executor.getCanHave2Page()) {
                writeAndCheck(executor, tailStart, tailBytes);
            } else {
                executor.logStep("2 page write not supported, almost skipping");
            }
        } else {
            executor.logStep("try selected failed, skipping");
        }

        // Reset regardless of outcome so later commands run with default settings.
        executor.setNoId(false);
        executor.setCanHave2Page(false);
        executor.setFailFast(false);
        return new ResponseMatcher[0];
    }

}
