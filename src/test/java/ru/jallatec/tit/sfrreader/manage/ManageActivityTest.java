/*
 * Robolectric tests of the chip management screen: writing numbers to chips, the messages for
 * chips it cannot use, and exporting the write log. open reaches the screen from the main screen,
 * present hands it a tag as NFC dispatch would, and shows searches the window's views for a text.
 * The chips come from SimulatedChip, and the tests read its memory back to check what was written.
 */
package ru.jallatec.tit.sfrreader.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import app.course.ScanDatabase;
import app.sfr.chip.SfrChip;
import pelsavia.duino.DuinoChipState;
import ru.jallatec.tit.sfrreader.License;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;
import ru.jallatec.tit.sfrreader.TeamsListActivityTest;
import standin.nfc.SimulatedChip;

@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest {
    /**
     * Opens the manage screen from the main screen's menu, or by the "manage" shortcut action, on
     * a device with NFC switched on (without it the main screen's indefinite snackbar would hold
     * back the manage screen's snackbars).
     */
    static ActivityController<ManageActivity> open(boolean shortcut) {
        // The reset runs before the main screen is built, so that screen starts with NFC on.
        new TeamsListActivityTest().reset();
        Intent launch = shortcut ? new Intent("manage") : new Intent(Intent.ACTION_MAIN);
        TeamsListActivity main = Robolectric.buildActivity(TeamsListActivity.class, launch).setup().get();
        // With the "manage" action the main screen starts the manage screen itself; otherwise its
        // menu item does.
        if (!shortcut) main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_manage));
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ManageActivity.class, next).setup();
    }

    /** Presents the chip to the screen as the NFC dispatch does, and runs the read task to its end. */
    static void present(ActivityController<ManageActivity> c, Tag tag) {
        // Sent through newIntent to the running screen instead of starting a new one.
        c.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a view under the activity's window shows the text (snackbars included). */
    static boolean shows(Activity a, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return find(a.getWindow().getDecorView(), text);
    }

    private static boolean find(View v, String text) {
        // Searches the view tree depth first and stops at the first TextView whose text matches
        // exactly.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (find(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Before
    public void demoLicence() {
        TeamsListActivity.license = License.createDemo();
    }

    @Test
    public void writesParticipantChipsAndLogsEachWrite() {
        ActivityController<ManageActivity> c = open(false);
        EditText number = c.get().findViewById(R.id.chip_manage_tag_info);
        // The rewrite option is hidden at first.
        assertFalse(c.get().findViewById(R.id.check_option_rewrite).isShown());
        number.setText("7");
        SimulatedChip sfr = SimulatedChip.nfcV(new byte[]{1, 2, 3, 4, 5, 6, 0x07, (byte) 0xE0}, 64);
        // Number 7 goes to the SFR chip, whose first 24 bytes then give 7, and the field moves on
        // to 8 for the next chip.
        present(c, sfr.tag);
        assertEquals(7, new SfrChip(Arrays.copyOf(sfr.memory, 24)).getNumber());
        assertEquals("8", number.getText().toString());
        SimulatedChip duino = SimulatedChip.mifareClassic(new byte[]{1, 2, 3, 4});
        // The Mifare Classic chip gets 8 in the state held in bytes 16 to 31, and the field moves
        // on to 9.
        present(c, duino.tag);
        assertEquals(8, new DuinoChipState(Arrays.copyOfRange(duino.memory, 16, 32)).getNumber());
        assertEquals("9", number.getText().toString());
        // Log entries keep the chip number in count; only 7 and 8 are kept, then sorted, so other
        // entries and their order do not matter.
        int[] logged = Arrays.stream(ScanDatabase.getInstance().getLogs(3600, -1)).mapToInt(e -> e.count)
                .filter(n -> n == 7 || n == 8).sorted().toArray();
        assertArrayEquals(new int[]{7, 8}, logged);
    }

    @Test
    public void unsupportedChipsAndFailedWritesEndInTheirMessages() {
        // Opened through the shortcut this time.
        ActivityController<ManageActivity> c = open(true);
        ManageActivity a = c.get();
        EditText number = a.findViewById(R.id.chip_manage_tag_info);
        number.setText("7");
        // Counted first, so the end can show that none of the failures was logged.
        int logged = ScanDatabase.getInstance().getLogs(3600, -1).length;
        // A tag offering only NFC-A is not a chip the screen handles.
        present(c, Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0));
        assertEquals("not ready to process", ShadowToast.getTextOfLatestToast());
        SimulatedChip duino = SimulatedChip.mifareClassic(new byte[]{1, 2, 3, 4});
        // Refused authentication ends in the chip_auth_failed message.
        duino.refuseAuth = true;
        present(c, duino.tag);
        assertEquals(a.getString(R.string.chip_auth_failed), ShadowToast.getTextOfLatestToast());
        SimulatedChip sfr = SimulatedChip.nfcV(new byte[]{1, 2, 3, 4, 5, 6, 0x07, (byte) 0xE0}, 64);
        // A chip that no longer answers ends in the unknown-chip message.
        sfr.present = false;
        present(c, sfr.tag);
        assertEquals(a.getString(R.string.text_chip_manage_unknown), ShadowToast.getTextOfLatestToast());
        // After the three failures the number is unchanged and no log entry was added.
        assertEquals("7", number.getText().toString());
        assertEquals(logged, ScanDatabase.getInstance().getLogs(3600, -1).length);
    }

    @Test
    public void exportsTheWriteLogOfThe72HoursBehindTheLicence() {
        ManageActivity a = open(false).get();
        // Times are seconds since the epoch, so 73 * 3600 puts entry 906 just over 72 hours back.
        int now = (int) (System.currentTimeMillis() / 1000);
        ScanDatabase.getInstance().saveLogEntry(906, null, now - 73 * 3600);
        ScanDatabase.getInstance().saveLogEntry(907, null, now - 100);
        ScanDatabase.getInstance().saveLogEntry(908, null, now - 50);
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.fab_export_log).performClick();
        // Under the demo licence the export button only shows the licence message and starts
        // nothing.
        assertTrue(shows(a, a.getString(R.string.log_export_licence)));
        assertNull(shadowOf(a).getNextStartedActivity());

        // shareChipLog is called directly to check the export itself; it starts a chooser wrapping
        // the send intent that carries the CSV as text.
        a.shareChipLog();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String csv = send.getStringExtra(Intent.EXTRA_TEXT);
        // The seconds are multiplied by 1000L so the product is a long and cannot overflow int;
        // the expected lines use the same pattern in the default time zone.
        int newer = csv.indexOf(f.format(new Date((now - 50) * 1000L)) + ";908\n");
        // After the "time;chip" header the newest entry comes first, so 908 comes before 907, and
        // 906, older than 72 hours, is left out.
        assertTrue(csv, csv.startsWith("time;chip\n") && newer > 0
                && csv.indexOf(f.format(new Date((now - 100) * 1000L)) + ";907\n") > newer);
        assertFalse(csv.contains(";906\n"));
    }
}
