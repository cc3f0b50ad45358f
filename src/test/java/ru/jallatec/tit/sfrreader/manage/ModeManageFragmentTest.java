/*
 * Tests the test tab of ManageActivity, which the pager leaves out when the activity is opened
 * with open(false), so the fragment is taken from the adapter and added to the activity's content
 * by hand. Its write2 mode fills a NfcV chip with records, its read mode runs the NfcV chip test,
 * and canProcess refuses a Classic chip with a toast.
 */
package ru.jallatec.tit.sfrreader.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.jallatec.tit.sfrreader.License;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;
import standin.nfc.SimulatedChip;
import util.ChipFactory;

@RunWith(RobolectricTestRunner.class)
public class ModeManageFragmentTest {
    /** The test tab is hidden without the debug feature; behind it, it adds fake records and runs the NfcV write test. */
    @Test
    public void addsFakeRecordsAndRunsTheNfcvWriteTest() {
        TeamsListActivity.license = License.createDemo();
        ManageActivity a = ManageActivityTest.open(false).get();
        ViewPager pager = a.findViewById(R.id.container);
        // Two pages only: the tab at index 2 is not among them.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // The adapter still gives a fragment for index 2, past getCount.
        ModeManageFragment tab = (ModeManageFragment) ((ManageActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(2);
        // commitNow creates the tab's views at once, so the radios looked up through a below exist
        // before they are clicked.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        SimulatedChip chip = ManageStationFragmentTest.sfr();
        // Byte 3 of block 4 is the last page, labelled so in ChipFactoryTest.
        chip.memory[19] = 5;
        a.findViewById(R.id.radio_mode_write2).performClick();
        run(a, tab, chip);
        // Only byte 3 of blocks 5, 6, 14 and 15 is checked; block 15's stays 0.
        assertEquals((byte) 0xF1, chip.memory[5 * 4 + 3]);
        assertEquals(0x1F, chip.memory[6 * 4 + 3]);
        assertEquals(3, chip.memory[14 * 4 + 3]);
        assertEquals(0, chip.memory[15 * 4 + 3]);

        a.findViewById(R.id.radio_mode_read).performClick();
        run(a, tab, chip);
        // The same bytes ChipFactoryTest's commandReadBlock(3) leaves: block 63 gets 5 to 8 and
        // block 58 gets 1 to 4.
        assertArrayEquals(new byte[]{5, 6, 7, 8}, Arrays.copyOfRange(chip.memory, 63 * 4, 64 * 4));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Arrays.copyOfRange(chip.memory, 58 * 4, 59 * 4));

        assertFalse(tab.canProcess(ChipFactory.fromTag(SimulatedChip.mifareClassic(new byte[]{1, 2, 3, 4}).tag)));
        assertEquals(a.getString(R.string.text_mode_error_unsupported_command), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Like program() in ManageStationFragmentTest, with canProcess as the guard and no bytes
     * returned; the idle lets posted results and toasts land.
     */
    private static void run(ManageActivity a, ModeManageFragment tab, SimulatedChip chip) {
        ManageActivity.ChipCommands cmd = ChipFactory.fromTag(chip.tag);
        if (tab.canProcess(cmd)) a.runCommand(tab, cmd, chip.tag);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
