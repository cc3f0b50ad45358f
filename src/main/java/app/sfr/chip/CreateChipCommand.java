/*
 * Formats an SFR chip with a serial number by finding the last used page and returning one header
 * write that also zeroes every page up to it.
 */
package app.sfr.chip;

import app.nfc.CommandProvider;
import app.nfc.HexUtil.ResponseMatcher;
import app.nfc.TagExecutor;

import java.io.IOException;

/**
 * The chip creation sequence.
 */
public class CreateChipCommand extends CommandProvider{
    int serial;

    public CreateChipCommand(int serial) {
        this.serial = serial;
        logStep("create");
    }

    @Override
    public ResponseMatcher[] getCommands(TagExecutor executor) throws IOException {
        // length is the last used page, or 5 when the data pages are empty, so length-5 makes the
        // write cover pages 0 through length.
        int length = SfrChip.readDataLength(executor);
        executor.logStep("return commands");
        return new ResponseMatcher[] {
                SfrCommands.writeRecordCommand(serial, length-5)
        };
    }
}
