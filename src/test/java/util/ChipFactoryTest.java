/*
 * Runs the commands ChipFactory.fromTag builds for a simulated NfcV chip and a MIFARE Classic chip
 * through TagReadTaskTest.run, then checks the bytes each leaves in chip memory. The NfcV part
 * covers the counter write, the sector ping, the chip test and reading a station dump with
 * ReadDumpCommand; the Classic part covers the same writes and reads the result back with
 * ChipReader.
 */
package util;

import static app.nfc.TagReadTaskTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.nfc.TagReadTaskTest;
import app.sfr.chip.ReadDumpCommand;
import app.sfr.chip.SfrChip;
import pelsavia.duino.ChipReader;
import ru.jallatec.tit.sfrreader.manage.ManageActivity.ChipCommands;
import standin.nfc.SimulatedChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChipFactoryTest {
    /**
     * Offsets are bytes, so block b starts at b * 4 on NfcV and b * 16 on Classic.
     */
    static byte[] bytes(SimulatedChip chip, int from, int length) {
        return Arrays.copyOfRange(chip.memory, from, from + length);
    }

    @Test
    public void manageCommandsProgramBothChipKinds() throws Exception {
        SimulatedChip sfr = SimulatedChip.nfcV(TagReadTaskTest.SFR_UID, 64);
        ChipCommands commands = ChipFactory.fromTag(sfr.tag);
        TagReadTaskTest.Run create = run(commands.commandDecrement(4321), sfr);
        assertTrue(create.success);
        assertEquals(7, create.progress);
        // The encoded 4321 lands in block 3, bytes 12 to 15.
        assertArrayEquals(SfrChip.encodeNumber(4321), bytes(sfr, 12, 4));
        assertTrue(run(commands.getSectorSelector(12).commandPing(), sfr).success);
        // Sector 12 reaches block 4 as 0x12, its decimal digits packed as hex, then 0, 9, 2.
        assertArrayEquals(new byte[]{0x12, 0, 9, 2}, bytes(sfr, 16, 4));
        // the chip test selects the chip, writes the last block, then five blocks in two-block writes
        assertTrue(run(commands.commandReadBlock(3), sfr).success);
        assertArrayEquals(new byte[]{5, 6, 7, 8}, bytes(sfr, 63 * 4, 4));
        // Twenty bytes from block 58 cover blocks 58 to 62, the five written in two-block writes.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 0xc, 0xd, 0xe, 0xf, -96, -95, -94, -93, -5, -4, -3, -2},
                bytes(sfr, 58 * 4, 20));

        SimulatedChip dump = SimulatedChip.nfcV(TagReadTaskTest.SFR_UID, 64);
        dump.memory[15] = 31; // station
        dump.memory[19] = 7; // last page
        System.arraycopy(new byte[]{0x15, 0x42, 0, 7, 0x30, 0x05, 1, 9}, 0, dump.memory, 24, 8);
        // The cast gives access to the station, count and records once the run is done.
        ReadDumpCommand read = (ReadDumpCommand) ChipFactory.fromTag(dump.tag).commandReset();
        assertTrue(run(read, dump).success);
        assertEquals(31, read.getStation());
        // Last page 7 with records in blocks 6 and 7 gives 2.
        assertEquals(2, read.getRecordCount());
        assertEquals(9, read.getTeam(1));
        // Seconds 0x30 and minutes 0x05 read as 05:30; no hour is stored, so it shows as xx.
        assertEquals("xx:05:30", read.formatTime(1));

        SimulatedChip duino = SimulatedChip.mifareClassic(new byte[]{1, 2, 3, 4});
        commands = ChipFactory.fromTag(duino.tag);
        assertTrue(run(commands.commandDecrement(300), duino).success);
        // 300 is 0x012C, so block 1 (bytes 16 on) starts with 1 and 44 (0x2C).
        assertArrayEquals(new byte[]{1, 44, 3, 103}, bytes(duino, 16, 4));
        assertTrue(run(commands.commandWriteBlock(3), duino).success);
        assertTrue(run(commands.getSectorSelector(0x010203).commandAuthenticate(), duino).success);
        // After the block write and the authenticate command, bytes 4 to 6 of block 1 hold the
        // selector 0x010203 as 1, 2, 3.
        assertArrayEquals(new byte[]{0, -5, -1, 103, 1, 2, 3, 0, (byte) 0xF0}, bytes(duino, 16, 9));
        ChipReader reader = new ChipReader();
        assertTrue(run(reader, duino).success);
        assertTrue(reader.getResult().isChipStateActive());
        assertEquals(3, reader.getResult().getMarkArray().length);
    }
}
