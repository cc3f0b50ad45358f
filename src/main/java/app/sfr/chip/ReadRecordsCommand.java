/*
 * Reads all records from an SFR chip into a ReadingSession. getCommands runs the reads at once and
 * keeps the session for getResult, which returns null until then. readRecords reads the header and
 * then every data page. It parses records up to the last non-empty page and adjusts their dates
 * before building the session.
 */
package app.sfr.chip;

import app.chip.Mark;
import app.course.ReadingSession;
import app.log.Logger;
import app.nfc.CommandProvider;
import app.nfc.HexUtil.ResponseMatcher;
import app.nfc.TagExecutor;
import app.nfc.commands.NfcVPageWriter;

import java.io.IOException;

/**
 * Chip records reader.
 */
public class ReadRecordsCommand extends CommandProvider {
    protected ReadingSession result;

    @Override
    public ResponseMatcher[] getCommands(TagExecutor executor) throws IOException {
        result = readRecords((NfcVPageWriter)executor);
        return new ResponseMatcher[0];
    }

    public ReadingSession getResult() {
        return result;
    }

    public ReadingSession readRecords(NfcVPageWriter executor) throws IOException {
        SfrChip chip;
        Mark all[];
        try {
            // Passing false skips the extra data read. The mark count logged next comes from the
            // header byte, and parseRecords later replaces it with a value found from the data.
            chip = SfrChip.read(executor, false);
            executor.logStep(String.format("st.ok state num rec: %d", chip.getMarkCount()));

            // Reads from page 6 to the end of memory, the block count being the page total.
            if (!executor.transceive(SfrChip.readRequest(executor.getBlockCount()), "get All records")) throw new IOException(executor.getStatus());
            byte body[] = executor.getResponse();
            all = chip.parseRecords(body);
            chip.fixMarks(all);
        } catch (IOException e) {
            // Logged here and rethrown so the caller still sees the failure.
            Logger.error(e, "error reading");
            throw e;
        }
        return new ReadingSession(executor.getTagId(), chip, all);
    }

}
