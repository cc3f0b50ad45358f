/*
 * Maps the generic chip-management actions of ManageActivity.ChipCommands onto SFR commands,
 * reusing slot names for other purposes. For example, commandDecrement formats a chip with a
 * serial and commandReset reads a dump. getSectorSelector stores a station number that
 * commandReadValue and commandPing then encode, so it must be called first to target any station
 * other than 0. State commands are built through commandLoadKey with fixed codes.
 */
package app.sfr.chip;

import app.nfc.CommandProvider;
import ru.jallatec.tit.sfrreader.manage.ManageActivity;

import java.util.GregorianCalendar;

public class SfrCommandFactory implements ManageActivity.ChipCommands {

    private int station = 0;

    @Override
    public CommandProvider commandInit() {
        return SfrCommands.readHeaderCommand();
    }

    @Override
    public CommandProvider commandReadValue() {
        return SfrCommands.stationTimeCommand(true, station);
    }

    @Override
    public CommandProvider commandIncrement(int cnt) {
        return SfrCommands.minuteCommand(cnt);
    }

    @Override
    public CommandProvider commandDecrement(int value) {
        return new CreateChipCommand(value);
    }

    @Override
    public CommandProvider commandFormat() {
        return SfrCommands.endCommand();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public CommandProvider commandPing() {
        return SfrCommands.stationTimeCommand(false, station);
    }

    @Override
    public CommandProvider commandSelectSector(int pageNumber) {
        return SfrCommands.markCommand(pageNumber);
    }

    @Override
    public CommandProvider commandWriteBlock(int count) {
        return new AddRecordsCommand(count);
    }

    @Override
    public int getCardSize() {
        return 239;
    }

    @Override
    public int getSectorCount() {
        return 100_000;
    }

    @Override
    public ManageActivity.ChipCommands getSectorSelector(int sector) {
        // Returns this, so the selector and the command built next share the station value.
        station = sector;
        return this;
    }

    @Override
    public CommandProvider commandAuthenticate() {
        // 241 (0xF1), 250, 0xF0 and 0xF3 are the codes SfrChip names start, cut off, finish and
        // clear.
        return commandLoadKey(241);
    }

    @Override
    public CommandProvider commandReadBlock(int page) {
        return new NfcvTestCommand(page);
    }

    @Override
    public CommandProvider commandReadSector() {
        return commandLoadKey(250);
    }

    @Override
    public CommandProvider commandLoadKey(int which) {
        // State commands are flagged finished; commandReadAll clears the flag again.
        return SfrCommands.stateCommand((byte) (which & 0xff)).setFinished(true);
    }

    @Override
    public CommandProvider commandReadTrailer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandProvider commandDefault() {
        return commandLoadKey(0xf0);
    }

    @Override
    public CommandProvider commandReadAllKeys() {
        return SfrCommands.ackCommand();
    }

    @Override
    public CommandProvider commandReadAll() {
        return commandLoadKey(0xf3).setFinished(false);
    }

    @Override
    public boolean hasSector(int page) {
        // && binds tighter than ||, so this accepts pages 1-239 plus 0xF2 and 0xFA (250).
        return page > 0 && page <= getCardSize() || page == 0xf2
                || page == 0xfa;
    }

    @Override
    public CommandProvider commandForDateRange(GregorianCalendar from, GregorianCalendar to) {
        return SfrCommands.rangeCommand(from, to);
    }

    @Override
    public CommandProvider commandReset() {
        return new ReadDumpCommand();
    }
}
