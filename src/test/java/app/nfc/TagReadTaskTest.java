/*
 * Runs chip commands through TagReadTask against simulated tags and checks what they leave in
 * memory and what a read reports. run executes the task on the thread pool and waits for it. It
 * then idles the main looper, so that the callback posted there has already filled Run when the
 * test reads it. Each test writes a chip and reads it back with the matching reader. The last test
 * makes the tag vanish or refuse authentication and checks the error text that each stage
 * prefixes.
 */
package app.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import app.chip.Mark;
import app.course.ReadingSession;
import app.sfr.chip.AddRecordsCommand;
import app.sfr.chip.CreateChipCommand;
import app.sfr.chip.ReadRecordsCommand;
import pelsavia.duino.ChipReader;
import pelsavia.duino.InitPlan;
import pelsavia.duino.AddMarksPlan;
import standin.nfc.SimulatedChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TagReadTaskTest {
    public static final byte[] SFR_UID = {1, 2, 3, 4, 5, 6, 0x07, (byte) 0xE0};

    /** What the task hands its callback. */
    public static class Run implements TagReadTask.ReadCallback {
        public boolean success;
        public String message;
        public int progress, total;

        @Override
        public void onResult(boolean success, String message, String log, CommandProvider provider) {
            this.success = success;
            this.message = message;
        }

        @Override
        public void onProgress(int progress, int total) {
            // Each call overwrites the last, so after a run these hold the final progress step.
            this.progress = progress;
            this.total = total;
        }
    }

    /** Runs the command on the chip as the screens do, and delivers the task's result. */
    public static Run run(CommandProvider provider, SimulatedChip chip) throws Exception {
        Run run = new Run();
        // get() blocks until the background work ends, but the result callback still waits for the
        // main looper.
        new TagReadTask(run, provider).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chip.tag).get();
        shadowOf(Looper.getMainLooper()).idle();
        return run;
    }

    static int[] codes(Mark[] marks) {
        // Each mark becomes code * 10 + type. A 0xF1 mark of type 1 gives 2411, and code 2 with
        // type 0 gives 20.
        return Arrays.stream(marks).mapToInt(m -> m.code * 10 + m.type).toArray();
    }

    @Test
    public void sfrChipCreatedAndFilledReadsBackItsRecords() throws Exception {
        SimulatedChip chip = SimulatedChip.nfcV(SFR_UID, 64);
        assertTrue(run(new CreateChipCommand(1234), chip).success);
        Run add = run(new AddRecordsCommand(4), chip);
        assertTrue(add.success);
        // Progress reaches its total, and that total is above 4.
        assertEquals(add.total, add.progress);
        assertTrue(add.total > 4);
        ReadRecordsCommand read = new ReadRecordsCommand();
        assertTrue(run(read, chip).success);
        ReadingSession session = read.getResult();
        assertEquals(1234, session.getChipNumber());
        // the start mark, two punches, the finish
        assertArrayEquals(new int[]{0xF1 * 10 + 1, 0x1F * 10, 0x20 * 10, 0xF0 * 10 + 2}, codes(session.getMarkArray()));
    }

    @Test
    public void duinoChipInitialisedAndFilledReadsBackItsMarks() throws Exception {
        SimulatedChip chip = SimulatedChip.mifareClassic(new byte[]{1, 2, 3, 4});
        assertTrue(run(new InitPlan(77), chip).success);
        assertTrue(run(new AddMarksPlan(3), chip).success);
        // an odd start shares the block of mark 2, which is kept
        assertTrue(run(new AddMarksPlan(2), chip).success);
        ChipReader read = new ChipReader();
        assertTrue(run(read, chip).success);
        ReadingSession session = read.getResult();
        assertEquals(77, session.getChipNumber());
        Mark[] marks = session.getMarkArray();
        // The five marks read back as 20 to 60, so the second plan's marks carry on after the
        // first plan's three.
        assertArrayEquals(new int[]{20, 30, 40, 50, 60}, codes(marks));
        // Consecutive marks are one minute apart.
        assertEquals(60_000, marks[1].time.getTimeInMillis() - marks[0].time.getTimeInMillis());
        // marks 2-3 in block 4: the sector trailer, block 3, stays untouched
        assertArrayEquals(new byte[16], Arrays.copyOfRange(chip.memory, 48, 64));
        // Block 4, bytes 64..79, is where the later marks were written.
        assertFalse(Arrays.equals(new byte[16], Arrays.copyOfRange(chip.memory, 64, 80)));

        // Initialising again gives the new number and empties the marks, and the same ChipReader
        // instance can run again.
        assertTrue(run(new InitPlan(78), chip).success);
        assertTrue(run(read, chip).success);
        assertEquals(78, read.getResult().getChipNumber());
        assertEquals(0, read.getResult().getMarkArray().length);

        // the same on Ultralight (an NTAG213: 45 pages; its capability container gives 144 data bytes)
        SimulatedChip ultralight = SimulatedChip.mifareUltralight(new byte[]{4, 1, 2, 3, 4, 5, 6}, 45);
        // 0x12 times 8 gives the 144 data bytes that the comment above names.
        ultralight.memory[14] = 0x12;
        // With &&, AddMarksPlan runs only if InitPlan succeeded.
        assertTrue(run(new InitPlan(79), ultralight).success && run(new AddMarksPlan(3), ultralight).success);
        assertTrue(run(read, ultralight).success);
        assertEquals(79, read.getResult().getChipNumber());
        assertArrayEquals(new int[]{20, 30, 40}, codes(read.getResult().getMarkArray()));
    }

    @Test
    public void lostTagAndRefusedAuthenticationEndInTheirErrors() throws Exception {
        SimulatedChip sfr = SimulatedChip.nfcV(SFR_UID, 64);
        sfr.present = false;
        Run lost = run(new ReadRecordsCommand(), sfr);
        assertFalse(lost.success);
        // Each stage puts its own name in front of the error, so the message shows the path
        // getHeader, then read, then the header step.
        assertEquals("getHeader:read: get sfr header: Tag was lost.", lost.message);
        sfr.present = true;
        Run lostWrite = run(new CreateChipCommand(1) {
            @Override
            public HexUtil.ResponseMatcher[] getCommands(TagExecutor executor) throws IOException {
                HexUtil.ResponseMatcher[] commands = super.getCommands(executor);
                // The commands are built while the tag is present, and only their execution meets
                // the lost tag.
                sfr.present = false; // taken off the reader before the write
                return commands;
            }
        }, sfr);
        // the lost writes are borne, then their verify fails
        assertFalse(lostWrite.success);
        assertEquals("read: verify: Tag was lost.", lostWrite.message);

        SimulatedChip duino = SimulatedChip.mifareClassic(new byte[]{1, 2, 3, 4});
        duino.refuseAuth = true;
        Run refused = run(new ChipReader(), duino);
        assertFalse(refused.success);
        // Refused authentication fails in the header stage, before any mark is read.
        assertEquals("getHeader: cannot authenticate sector 0", refused.message);
        duino.refuseAuth = false;
        duino.present = false;
        assertEquals("getHeader: get duino header: Tag was lost.", run(new ChipReader(), duino).message);
    }
}
