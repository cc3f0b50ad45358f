/*
 * Drives the station tab of ManageActivity under Robolectric with simulated NfcV and MIFARE
 * Classic chips. It checks the bytes each option writes, the sound after a write, the records read
 * back from a dump chip and the input checks. Every test opens the activity under the demo
 * licence, moves the pager to its second page and keeps the fragment from the adapter. program()
 * stands in for a chip held to the screen: it clicks an option, builds commands from the tag with
 * ChipFactory, runs them through runCommand only if checkInput agrees, and drains the main looper
 * before reading the bytes.
 */
package ru.jallatec.tit.sfrreader.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import app.course.RecordList;
import app.course.Team;
import app.sfr.chip.SfrCommandFactory;
import ru.jallatec.tit.sfrreader.License;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;
import standin.nfc.SimulatedChip;
import util.ChipFactory;

@RunWith(RobolectricTestRunner.class)
public class ManageStationFragmentTest {
    /**
     * Kept because ManageActivityTest.present takes the controller to hand a tag to the running
     * activity.
     */
    ActivityController<ManageActivity> c;
    ManageActivity a;
    /**
     * The tests rely on this being the fragment bound to the shown views, since checkInput,
     * onTimeSet and player on it must see what was typed and clicked through a.
     */
    ManageStationFragment tab;

    @Before
    public void openStationTab() {
        // A static shared by all tests, set before the activity opens so each test starts under
        // the demo licence.
        TeamsListActivity.license = License.createDemo();
        c = ManageActivityTest.open(true);
        a = c.get();
        ViewPager pager = a.findViewById(R.id.container);
        pager.setCurrentItem(1);
        tab = (ManageStationFragment) ((ManageActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(1);
    }

    /**
     * A fresh 64-block (256-byte) NfcV chip with zeroed memory, its UID ending 0x07, 0xE0 as the
     * simulated chip expects of a TI chip; taking a new one per call keeps earlier writes out of
     * the bytes checked.
     */
    static SimulatedChip sfr() {
        return SimulatedChip.nfcV(new byte[]{1, 2, 3, 4, 5, 6, 0x07, (byte) 0xE0}, 64);
    }

    /** Chooses the option and runs its command on the chip as the screen does once the licence allows it. */
    byte[] program(int option, SimulatedChip chip) {
        a.findViewById(option).performClick();
        ManageActivity.ChipCommands cmd = ChipFactory.fromTag(chip.tag);
        // When checkInput refuses, nothing runs and the chip keeps its bytes; the validation tests
        // below show it raises a toast instead.
        if (tab.checkInput(cmd)) a.runCommand(tab, cmd, chip.tag);
        // Lets whatever the run posted to the main looper happen, so toasts, texts and the
        // countdown are in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Bytes 16 to 31 are blocks 4 to 7 on a NfcV chip of 4-byte blocks, but block 1 on a
        // Classic chip of 16-byte blocks.
        return Arrays.copyOfRange(chip.memory, 16, 32);
    }

    /**
     * Opens the picker, idles so the dialog exists, sets the time and presses OK, so the time
     * reaches the fragment as a user's pick would.
     */
    static void pickTime(View button, int hour, int minute) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void eachOptionSendsItsCommandBehindTheLicence() {
        SimulatedChip chip = sfr();
        ((EditText) a.findViewById(R.id.m_stationnum)).setText("12");
        a.findViewById(R.id.m_station_rb).performClick();
        // Presented through the activity under the demo licence, the tag only gets the
        // BadChipWarning1 text: byte 2 of block 4, which the station write below sets to 1, stays
        // 0.
        ManageActivityTest.present(c, chip.tag);
        assertTrue(ManageActivityTest.shows(a, a.getString(R.string.BadChipWarning1)));
        assertEquals(0, chip.memory[16 + 2]);

        byte[] m = program(R.id.m_station_rb, chip);
        assertArrayEquals(new byte[]{0, 0, 1, 0}, Arrays.copyOf(m, 4));
        assertEquals(12, m[7]);
        assertEquals(0x25, m[10]);
        assertTrue(ManageActivityTest.shows(a, a.getString(R.string.m_station_write_ok, "12")));
        // Each pair is an option and the byte it puts at offset 7; the (byte) cast matters because
        // the array holds 0xf0 as -16, not 240.
        int[][] codes = {{R.id.m_default, 0xf0}, {R.id.m_rb_all_sectors, 0xf3}, {R.id.m_rb_sector, 250}};
        for (int[] code : codes) assertEquals((byte) code[1], program(code[0], sfr())[7]);

        ((Spinner) a.findViewById(R.id.m_sectors)).setSelection(2);
        assertArrayEquals(new byte[]{0, 0, 2, 9}, Arrays.copyOf(program(R.id.m_sector_rb, sfr()), 4));
        ((EditText) a.findViewById(R.id.m_pause_field)).setText("125");
        assertArrayEquals(new byte[]{5, 2, 9, 3}, Arrays.copyOf(program(R.id.m_pause_rb, sfr()), 4));
        ((EditText) a.findViewById(R.id.m_pin_number)).setText("1234");
        // The PIN digits land as packed pairs, low pair first: 1234 gives 0x34, 0x12; the two PIN
        // options differ only in the fourth byte, 1 or 2.
        assertArrayEquals(new byte[]{0x34, 0x12, 9, 1}, Arrays.copyOf(program(R.id.m_pin1_rb, sfr()), 4));
        assertArrayEquals(new byte[]{0x34, 0x12, 9, 2}, Arrays.copyOf(program(R.id.m_pin2_rb, sfr()), 4));
        assertArrayEquals(new byte[]{2, 0, 2, 2}, Arrays.copyOf(program(R.id.m_format_init, sfr()), 4));
        assertArrayEquals(new byte[]{3, 3, 3, 3}, Arrays.copyOf(program(R.id.m_rb_key_D, sfr()), 4));
        assertArrayEquals(new byte[]{5, 5, 5, 5}, Arrays.copyOf(program(R.id.m_format, sfr()), 4));

        a.findViewById(R.id.m_datetime_rb).performClick();
        pickTime(a.findViewById(R.id.m_since), 10, 0);
        pickTime(a.findViewById(R.id.m_till), 10, 30);
        // The 10:00 to 10:30 window spans all of blocks 4 to 7, so all 16 bytes are compared.
        assertArrayEquals(new byte[]{0, 0, 6, 6, 0, 0, 0, 0, 0, 0, 0x10, 0, 0x59, 0x30, 0x10, 0},
                program(R.id.m_datetime_rb, sfr()));

        // On a NfcV chip this option writes nothing and shows the unsupported toast; on the
        // Classic chip below it writes block 1.
        assertArrayEquals(new byte[16], program(R.id.m_tmp_rb, sfr()));
        assertEquals(a.getString(R.string.m_operation_unsupported), ShadowToast.getTextOfLatestToast());
        SimulatedChip duino = SimulatedChip.mifareClassic(new byte[]{1, 2, 3, 4});
        assertArrayEquals(new byte[]{0, -6, -1, 103}, Arrays.copyOf(program(R.id.m_tmp_rb, duino), 4));
    }

    /** Each station write's countdown plays the notification sound to its end when it reaches zero. */
    @Test
    public void countdownPlaysTheNotificationSoundEachTime() {
        // A 1000 ms sound at the default notification URI lets the shadow player prepare and play
        // to completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // As on a device, a call in a state that doesn't allow it puts the player in its error state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        ((EditText) a.findViewById(R.id.m_stationnum)).setText("12");
        // Two rounds check that the player, once completed, is brought back to a playable state;
        // under EMULATE a call out of order leaves it in ERROR and the second assertion fails.
        for (int i = 0; i < 2; i++) {
            program(R.id.m_station_rb, sfr());
            // Ten seconds of looper time must cover the countdown and the 1000 ms sound.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(tab.player).getState());
        }
    }

    @Test
    public void readsAStationDumpChip() {
        SimulatedChip dump = sfr();
        dump.memory[15] = 31;
        // Byte 3 of block 4 is the last page, 7; with the records in blocks 6 and 7 below, that
        // gives the two the statistics line counts.
        dump.memory[19] = 5 + 2;
        // Each 4-byte record starts with seconds then minutes as hex digits, so 0x15, 0x07 reads
        // as 07:15; the last two bytes give the team, #5 and #203 here.
        System.arraycopy(new byte[]{0x15, 0x07, 0, 5, 0x30, 0x12, 1, 3}, 0, dump.memory, 24, 8);
        // Records and teams are static; clearing them keeps other tests out of the output and
        // leaves Owls the only named team, so team 5 shows bare.
        RecordList.clear(false);
        Team.clearTeams();
        Team.teams.add(new Team(203, "Owls"));
        // The records hold no hour (ChipFactoryTest sees xx); the 10 in both expected lines
        // matches this 10:00 to 10:30 window.
        tab.onTimeSet(true, 10, 0);
        tab.onTimeSet(false, 10, 30);
        // The reset option's command reads the dump, as the cast to ReadDumpCommand in
        // ChipFactoryTest shows.
        program(R.id.m_reset_rb, dump);
        assertEquals(a.getString(R.string.m_wiped_no_data, 31),
                ((TextView) a.findViewById(R.id.m_second_result)).getText().toString());
        assertEquals(a.getResources().getQuantityString(R.plurals.m_statistics_text, 2, 2)
                        + a.getString(R.string.m_records_heading) + "1. 10:07:15 #5\n2. 10:12:30 #203 Owls\n",
                ((TextView) a.findViewById(R.id.m_records)).getText().toString());
    }

    /** Behind the licence, a time window needs both times, since <= till. */
    @Test
    public void timeWindowNeedsBothTimesInOrder() {
        // A bare SfrCommandFactory with no tag is enough for checkInput here.
        SfrCommandFactory chip = new SfrCommandFactory();
        a.findViewById(R.id.m_datetime_rb).performClick();
        assertFalse(tab.checkInput(chip));
        assertEquals(a.getString(R.string.m_datetime_notset), ShadowToast.getTextOfLatestToast());
        tab.onTimeSet(true, 10, 30);
        tab.onTimeSet(false, 10, 29);
        // Till one minute before since is refused, while equal times pass just below.
        assertFalse(tab.checkInput(chip));
        assertEquals(a.getString(R.string.m_datetime_badrange), ShadowToast.getTextOfLatestToast());
        tab.onTimeSet(false, 10, 30);
        assertTrue(tab.checkInput(chip));
    }

    /** The PIN section shows only with "showPins"; behind it, either PIN option needs four characters. */
    @Test
    public void pinNeedsFourCharacters() {
        // The section is hidden in this setup, yet its field still feeds checkInput, so the rule
        // is tested through the hidden view.
        assertEquals(View.GONE, a.findViewById(R.id.m_pin_section).getVisibility());
        SfrCommandFactory chip = new SfrCommandFactory();
        EditText pin = a.findViewById(R.id.m_pin_number);
        for (int radio : new int[]{R.id.m_pin1_rb, R.id.m_pin2_rb}) {
            a.findViewById(radio).performClick();
            pin.setText("123");
            assertFalse(tab.checkInput(chip));
            assertEquals(a.getString(R.string.m_bad_pin), ShadowToast.getTextOfLatestToast());
            pin.setText("1234");
            assertTrue(tab.checkInput(chip));
        }
    }
}
