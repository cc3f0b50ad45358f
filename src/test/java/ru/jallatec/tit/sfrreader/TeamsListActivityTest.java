/*
 * Drives the team-list screen under Robolectric the way a user would, and checks what it shows.
 * Helpers put courses and teams in the database, build simulated NFC chips and write punches into
 * their memory. They hand each chip's tag to the screen as a new intent, then read the list rows,
 * menus, dialogs and toasts. The static controller holds the running screen and nearly every
 * helper reads it, so start() or readThree() must run before present, row, menu or tapMenu. The
 * main looper is paused, so each UI step is followed by idle() before anything is asserted.
 */
package ru.jallatec.tit.sfrreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.course.Control;
import app.course.Course;
import app.course.Course2;
import app.course.ReadingSession;
import app.course.RecordList;
import app.course.Result;
import app.course.ScanDatabase;
import app.course.Team;
import app.dialog.NameEditDialog;
import app.nfc.CommandProvider;
import app.nfc.TagReadTask;
import app.sfr.chip.CreateChipCommand;
import app.sfr.chip.SfrRecord;
import app.util.DbHelper;
import pelsavia.duino.InitPlan;
import pelsavia.duino.AddMarksPlan;
import standin.nfc.SimulatedChip;

@RunWith(RobolectricTestRunner.class)
public class TeamsListActivityTest {
    /**
     * Set by start() and replaced on each restart(); helpers always act on the newest screen, so a
     * reference taken before a restart goes stale.
     */
    static ActivityController<TeamsListActivity> controller;

    /** A device with NFC switched on; an empty database and lists; chip reads run inline. */
    @Before
    public void reset() {
        // NFC must exist and be enabled before the screen starts; the NFC-off case in the first
        // test disables it afterwards and restarts.
        Context app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // Running each AsyncTask on the calling thread lets a chip write in run() or a read finish
        // before the next line, with no waiting on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The database is opened before the lists are cleared and teams saved, so the emptied
        // lists also empty what was kept from earlier tests; it is closed again so the screen
        // opens it itself.
        openDb();
        RecordList.clear(true);
        Course2.clearAll();
        Team.clearTeams();
        Team.saveToDb();
        ScanDatabase.getInstance().close();
    }

    static void openDb() {
        // Getting the instance opens the database, which every write by course() and team() needs.
        ScanDatabase.getInstance();
        DbHelper.init(RuntimeEnvironment.getApplication());
    }

    /** Starts the app from its launcher intent. */
    static TeamsListActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        // Starting from the launcher intent matches a user tapping the app icon; setup() runs the
        // screen through create, start and resume.
        controller = Robolectric.buildActivity(TeamsListActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        return controller.get();
    }

    /** Ends the process (the screen and the lists in memory are gone) and starts the app again. */
    static TeamsListActivity restart() {
        // Only the in-memory lists are emptied, not the database, so whatever the restarted screen
        // lists must have been loaded back from storage.
        controller.pause().stop().destroy();
        RecordList.records.clear();
        Course2.courses.clear();
        Team.clearTeams();
        return start();
    }

    static void idle() {
        // Runs posted main-thread work, including delayed posts up to one second ahead, without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A course of the given controls, saved as the course screen saves it. */
    static Course2 course(String caption, int... controls) {
        openDb();
        // One Direct block with a control per code; for course("Long", 31, 32) the block holds
        // controls 31 and 32 in that order.
        Course2 c = new Course2(caption);
        Course block = new Course();
        block.type = Course.CourseType.Direct;
        for (int code : controls) block.addControl(new Control(code, 0));
        c.addBlock(block);
        Course2.addCourse(c);
        // Closed so the screen, started afterwards, finds the database as a fresh process would.
        ScanDatabase.getInstance().close();
        return c;
    }

    /** A team of the loaded team list. */
    static Team team(Team t, String name, String courseCode) {
        openDb();
        t.setName(name);
        // A course code is kept in the team's note; null leaves the team with no course.
        t.note = courseCode;
        Team.saveTeam(t);
        ScanDatabase.getInstance().close();
        return t;
    }

    static void run(SimulatedChip chip, CommandProvider command) {
        // Writes to the simulated chip through the app's own command path; the null first argument
        // is passed as given.
        new TagReadTask(null, command).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chip.tag);
    }

    /** An SFR chip with punches of these codes 10 minutes apart, the last 10 minutes ago. */
    static SimulatedChip sfr(int number, int... codes) {
        // The chip number's low two bytes go into the tag id, so sfr(1234) carries 0x04 and 0xD2
        // at id positions 2 and 3, and two chips with one number share an id.
        SimulatedChip chip = SimulatedChip.nfcV(new byte[]{1, 2, (byte) (number >> 8), (byte) number, 5, 6, 0x07, (byte) 0xE0}, 64);
        // The chip is first formatted for this number, and only then are the punches written over
        // its memory.
        run(chip, new CreateChipCommand(number));
        GregorianCalendar time = new GregorianCalendar();
        // Start time is now minus 10 minutes per code; with four codes the first punch is 40
        // minutes ago and, after three 10-minute steps, the last is 10 minutes ago.
        time.add(Calendar.MINUTE, -10 * codes.length);
        for (int i = 0; i < codes.length; i++, time.add(Calendar.MINUTE, 10))
            System.arraycopy(SfrRecord.encodeRecord((byte) codes[i], time), 0, chip.memory, 24 + 4 * i, 4);
        return chip;
    }

    /** Holds the chip to the phone: the system hands the screen the tag it dispatches. */
    static void present(SimulatedChip chip) {
        // Delivered through onNewIntent, as when the screen is already open and the system
        // dispatches the tag to it.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, chip.tag));
        idle();
    }

    static RecyclerView list() {
        return controller.get().findViewById(R.id.teamsList);
    }

    static View row(int position) {
        // Returns null-pointer trouble if the row is not laid out; callers only ask for rows
        // already listed.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        TextView v = parent.findViewById(id);
        // Null for a hidden view lets tests tell a hidden field from one showing empty text.
        return v.isShown() ? v.getText().toString() : null;
    }

    /** The names of the readings listed, top to bottom. */
    static String labels() {
        StringBuilder sb = new StringBuilder();
        // Reads the adapter's items, not the drawn rows, so it gives the full filtered and sorted
        // order; an empty list gives "".
        for (Object r : ((SelectableAdapter) list().getAdapter()).items) sb.append(((ReadingSession) r).getLabel()).append(' ');
        return sb.toString().trim();
    }

    /** The texts of the shown views, as the user reads them. */
    static ArrayList<String> texts(View v) {
        ArrayList<String> out = new ArrayList<>();
        // Depth first, shown views only, so the order matches top-to-bottom reading; buttons
        // count, as they are TextViews.
        if (v.isShown() && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v.isShown() && v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static Menu menu() {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The screen last tapped through tapMenu; a new screen after a restart never waits.
     */
    private static Activity tapped;

    /** Before a tap on a screen's menu: a repeat tap on one screen waits out its 600 ms repeat guard. */
    public static void waitOutRepeatGuard(Activity screen) throws InterruptedException {
        // 650 ms stays above the 600 ms guard, so the repeat tap is not dropped.
        if (tapped == screen) Thread.sleep(650);
        tapped = screen;
    }

    /** Taps a toolbar menu item. */
    static Dialog tapMenu(int id) throws InterruptedException {
        waitOutRepeatGuard(controller.get());
        menu().performIdentifierAction(id, 0);
        idle();
        // Returns the newest dialog of any kind, which may be an older one if the tapped item
        // opens none.
        return ShadowDialog.getLatestDialog();
    }

    static Dialog contextMenu(int position, int id) {
        // The long click tells the screen which row the context menu is for; the chosen item is
        // then delivered directly, since no menu is drawn.
        row(position).performLongClick();
        controller.get().onContextItemSelected(new RoboMenuItem(id));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the button of the dialog shown and returns the button's label. */
    static String tap(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Read before the click, because the click may dismiss the dialog.
        String label = dialog.getButton(which).getText().toString();
        dialog.getButton(which).performClick();
        idle();
        return label;
    }

    @Test
    public void startShowsTheEmptyListWithToolbarAndMenu() {
        TeamsListActivity screen = start();
        // The screen reopens the database that reset() left closed.
        assertTrue(ScanDatabase.getInstance().isOpen());
        assertEquals(0, ScanDatabase.getInstance().getRecords().size());
        assertEquals(screen.getString(R.string.app_name), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // An empty list shows the info text in place of rows; sort, search and the floating button
        // stay hidden until there are readings.
        assertTrue(texts(list()).contains(screen.getString(R.string.infoText)));
        assertTrue(menu().findItem(R.id.menu_action_about).isVisible());
        assertFalse(menu().findItem(R.id.menu_action_sort).isVisible());
        assertFalse(menu().findItem(R.id.menu_search).isVisible());
        assertEquals(View.GONE, screen.findViewById(R.id.fab_float).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // With NFC switched off the app offers its settings.
        shadowOf(screen.nfcAdapter).setEnabled(false);
        // The NFC check runs at start, so the screen must restart to see NFC switched off.
        screen = restart();
        assertEquals(screen.getString(R.string.nfcSettings), tap(Dialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void readsAnSfrChipWithItsTeamCourseAndPlaceAndKeepsIt() {
        Course2 course = course("Long", 31, 32);
        team(new Team(1234), "Eagles", course.getCode());
        TeamsListActivity screen = start();
        // Four punches 10 minutes apart on chip 1234, whose team Eagles has course Long with
        // controls 31 and 32.
        SimulatedChip chip = sfr(1234, 0xF1, 31, 32, 0xF0);
        present(chip);
        // The first pass checks the live reading; the second checks the same reading after a
        // restart has reloaded it from the database.
        for (int i = 0; i < 2; i++) {
            ReadingSession r = RecordList.records.get(0);
            assertEquals(course.getDbId(), r.getCourseId());
            assertEquals(Result.Status.OK, r.getResult());
            assertEquals("Eagles", text(row(0), R.id.text1));
            assertEquals("Long", text(row(0), R.id.text_place));
            assertEquals("1", text(row(0), R.id.place_badge));
            screen = restart();
        }
        // The same chip again is refused, and neither the empty chip nor the absent one adds a
        // reading, so one record remains.
        present(chip);
        assertEquals(screen.getString(R.string.chipAlreadyLoaded), ShadowToast.getTextOfLatestToast());
        SimulatedChip empty = sfr(77);
        present(empty);
        assertEquals(screen.getString(R.string.emptyChipError), ShadowToast.getTextOfLatestToast());
        // With the chip taken away, the read fails outright rather than finding no punches.
        empty.present = false;
        present(empty);
        assertEquals(screen.getString(R.string.chipReadError), ShadowToast.getTextOfLatestToast());
        assertEquals(1, RecordList.records.size());
    }

    @Test
    public void readsADuinoChipBehindTheLicence() {
        team(new Team(515), "Owls", null);
        TeamsListActivity screen = start();
        // The demo licence lets the reader dispatch SFR (NfcV) chips only.
        assertArrayEquals(new String[][]{{"android.nfc.tech.NfcV"}}, shadowOf(screen.nfcAdapter).getTechLists());
        // A MIFARE Classic chip is not in the dispatched tech list, so its tag is handed to
        // handleNfcTag directly.
        SimulatedChip duino = SimulatedChip.mifareClassic(new byte[]{1, 2, 3, 4});
        run(duino, new InitPlan(515));
        // Adds three marks after InitPlan set up chip 515, the chip number of team Owls.
        run(duino, new AddMarksPlan(3));
        screen.handleNfcTag(duino.tag);
        idle();
        assertEquals("Owls", text(row(0), R.id.text1));
        assertEquals("3 CP in 2:00", text(row(0), R.id.text2));
        assertEquals("DuinoChipState", RecordList.records.get(0).chipState.getName());
    }

    @Test
    public void editsReadingsAfterAsking() throws InterruptedException {
        Course2 a = course("A", 31);
        course("B", 32);
        team(new Team(9), "Hawks", a.getCode());
        TeamsListActivity screen = start();
        // Chip 1 matches no team, so reading it opens the name dialog rather than listing the
        // reading under a name.
        present(sfr(1, 0xF1, 31, 0xF0));
        // No team has this chip number, so the app asks for a name and a course.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.name)).setText("Foxes");
        ((Spinner) dialog.findViewById(R.id.course)).setSelection(0);
        idle();
        tap(Dialog.BUTTON_POSITIVE);
        assertEquals("Foxes", text(row(0), R.id.text1));
        assertEquals(screen.getString(R.string.time_result_title), text(row(0), R.id.text_place));
        assertEquals("Foxes", ((ReadingSession) ScanDatabase.getInstance().getRecords().get(0)).getLabel());

        // A team picked from the suggestions names the reading and gives its course.
        present(sfr(2, 0xF1, 31, 0xF0));
        AutoCompleteTextView name = ShadowDialog.getLatestDialog().findViewById(R.id.name);
        // "haw" narrows the suggestions to Hawks; completing it names chip 2's reading and gives
        // it Hawks's course A.
        name.setText("haw");
        name.showDropDown();
        idle();
        name.setListSelection(0);
        name.performCompletion();
        idle();
        // New readings go on top, so Hawks (read second) comes before Foxes.
        assertEquals("Hawks Foxes", labels());
        assertEquals("A", text(row(0), R.id.text_place));

        // The second course needs a licence: the reading keeps its course.
        dialog = contextMenu(1, R.id.menuChooseName);
        assertEquals("Foxes", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.course)).setSelection(2);
        idle();
        tap(Dialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.time_result_title), text(row(1), R.id.text_place));

        dialog = contextMenu(1, R.id.menuRemoveTeam);
        // Until the confirm button is tapped, both readings stay in the list.
        assertEquals(screen.getString(R.string.teamRemoveQ, "Foxes (chip 1)"), texts(dialog.getWindow().getDecorView()).get(0));
        assertEquals(2, RecordList.records.size());
        assertEquals(screen.getString(R.string.confirmDelete), tap(Dialog.BUTTON_POSITIVE));
        assertEquals("Hawks", labels());

        tapMenu(R.id.menu_action_clear_records);
        // Asking to clear readings changes nothing until confirmed.
        assertEquals(1, RecordList.records.size());
        tap(Dialog.BUTTON_POSITIVE);
        assertTrue(texts(list()).contains(screen.getString(R.string.infoText)));
        assertEquals(0, ScanDatabase.getInstance().getRecords().size());

        tapMenu(R.id.menu_action_clear);
        // Only Hawks is a saved team; naming chip 1 Foxes in the dialog did not add one.
        assertEquals(1, Team.teams.size());
        assertEquals(screen.getString(R.string.confirmDelete), tap(Dialog.BUTTON_POSITIVE));
        assertEquals(0, Team.teams.size());
        assertEquals(0, ScanDatabase.getInstance().getTeams().size());
        // With no teams left, the clear-teams item is hidden.
        assertFalse(menu().findItem(R.id.menu_action_clear).isVisible());
    }

    /**
     * One half of a filtering pass, as Android runs it: with results null, performFiltering (on the
     * filter's thread), else publishResults (later, on the main thread).
     */
    static Object filterStep(Filter filter, String typed, Object results) throws ClassNotFoundException {
        ClassParameter<CharSequence> text = ClassParameter.from(CharSequence.class, typed);
        // Both methods are protected in Filter, so they are called by reflection; the
        // FilterResults class is looked up by name for the same reason.
        return results == null ? ReflectionHelpers.callInstanceMethod(filter, "performFiltering", text)
                : ReflectionHelpers.callInstanceMethod(filter, "publishResults", text, ClassParameter.from(Class.forName("android.widget.Filter$FilterResults"), results));
    }

    @Test
    public void nameDialogKeepsItsSettingsInAnyOrderAndItsSuggestionsWhileTyping() throws ClassNotFoundException {
        course("A", 31);
        Course2 b = course("B", 32);
        team(new Team(9), "Hawks", null);
        team(new Team(8), "Herons", null);
        team(new Team(7), "Owls", null);
        TeamsListActivity screen = start();
        new NameEditDialog().setCourse(b.getDbId()).setNameAndTag("", 1).show(screen.getFragmentManager(), "course");
        idle();
        // Setting the course before the name and tag still leaves course B selected at position 2.
        assertEquals(2, ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.course)).getSelectedItemPosition());
        new NameEditDialog().setAutoSuggest(true).setNameAndTag("", 1).show(screen.getFragmentManager(), "ask");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((CheckBox) dialog.findViewById(R.id.supaAuto)).isShown());

        // "h" matches two of the three teams; "hz", filtered before they are shown, matches none and leaves them.
        AutoCompleteTextView name = dialog.findViewById(R.id.name);
        Filter filter = ((Filterable) name.getAdapter()).getFilter();
        // Both filterings finish before either result is published, as when typing outruns the
        // main thread.
        Object h = filterStep(filter, "h", null), hz = filterStep(filter, "hz", null);
        filterStep(filter, "h", h);
        filterStep(filter, "hz", hz);
        assertEquals(2, name.getAdapter().getCount());
    }

    /** Alpha: OK in 40 min, read first; Bravo: OK in 30 min; Charlie: a missed control, read last. */
    static void readThree() {
        course("Long", 31, 32);
        team(new Team(300), "Alpha", null);
        team(new Team(100), "Bravo", null);
        team(new Team(200), "Charlie", null);
        start();
        // Alpha's extra punch 99 makes five codes, first 50 and last 10 minutes ago, a 40-minute
        // span; Bravo's four codes span 30 minutes; Charlie lacks control 32.
        present(sfr(300, 0xF1, 31, 99, 32, 0xF0));
        present(sfr(100, 0xF1, 31, 32, 0xF0));
        present(sfr(200, 0xF1, 31, 0xF0));
    }

    @Test
    public void sortsByEachModeOfTheDialog() throws InterruptedException {
        readThree();
        int[] radios = {R.id.sort_in_code, R.id.sort_in_time_indiv, R.id.sort_in_time, R.id.sort_in_livetime,
                R.id.sort_in_group, R.id.sort_in_penalty, R.id.reverse};
        // Each expected order matches the radio button at the same index.
        String[] orders = {"Charlie Bravo Alpha", "Alpha Bravo Charlie", "Bravo Charlie Alpha", "Bravo Alpha Charlie",
                "Charlie Alpha Bravo", "Charlie Alpha Bravo", "Bravo Alpha Charlie"};
        for (int i = 0; i < radios.length; i++) {
            // Each tap after the first waits 650 ms, since every tap is on the same screen.
            Dialog dialog = tapMenu(R.id.menu_action_sort);
            // The Normal / Reversed row gets its full height on a small phone.
            assertEquals(dialog.findViewById(R.id.sort_in_code).getHeight(), dialog.findViewById(R.id.reverse).getHeight());
            ((RadioButton) dialog.findViewById(radios[i])).setChecked(true);
            tap(Dialog.BUTTON_POSITIVE);
            assertEquals(orders[i], labels());
        }
    }

    /** Types into the search box and picks the last suggestion offered; returns its title. */
    static String pickLastSuggestion(String typed) {
        // Queries the suggestion provider with the typed text as the selection argument, as the
        // search box would.
        Cursor c = controller.get().getContentResolver().query(Uri.parse("content://"
                + "ru.jallatec.tit.sfrreader.search.RecordsSuggestionProvider/search_suggest_query"), null, " ?", new String[]{typed}, null);
        // The last row is taken, so a test picks by what the provider lists last.
        c.moveToLast();
        // The query and its extra data are sent back in a search intent, as choosing a suggestion
        // does.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)))
                .putExtra(SearchManager.EXTRA_DATA_KEY, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA))));
        idle();
        // Read before close(), which frees the cursor.
        String title = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        c.close();
        return title;
    }

    @Test
    public void searchesAndFiltersByCourseWithSuggestions() {
        readThree();
        course("Short", 31);
        TeamsListActivity screen = controller.get();
        // Leading, trailing and doubled spaces are dropped: the query chip shows "alp 300".
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " alp  300 "));
        idle();
        assertEquals("Alpha", labels());
        Chip query = screen.findViewById(R.id.search_bar_query);
        assertEquals("alp 300", query.getText().toString());
        // Closing the query chip clears the search and brings back every reading in its shown
        // order.
        query.performCloseIconClick();
        idle();
        assertEquals("Charlie Bravo Alpha", labels());

        assertEquals("Short", pickLastSuggestion("sho"));
        // Course Short has no readings, so the list is empty and shows the common info text.
        assertEquals("", labels());
        assertTrue(texts(list()).contains(screen.getString(R.string.commonInfo)));
        // A picked course shows as the first chip of the group; closing it drops the course
        // filter.
        Chip course = (Chip) ((ChipGroup) screen.findViewById(R.id.search_chip_group)).getChildAt(0);
        assertEquals("Short", course.getText().toString());
        course.performCloseIconClick();
        idle();
        assertEquals("Charlie Bravo Alpha", labels());

        // A team suggestion is titled by chip number and name, and that title becomes the search
        // text.
        assertEquals("100 Bravo", pickLastSuggestion("bra"));
        assertEquals("Bravo", labels());
        assertEquals("100 Bravo", query.getText().toString());
    }

    /** A reading read while a search leaves it out stays on top; deleting another reading takes out that one. */
    @Test
    public void deletesTheTappedReadingBelowANewOneTheSearchLeavesOut() {
        course("Long", 31);
        team(new Team(300), "Alpha", null);
        team(new Team(100), "Bravo", null);
        team(new Team(200), "Charlie", null);
        start();
        present(sfr(300, 0xF1, 31, 0xF0));
        present(sfr(200, 0xF1, 31, 0xF0));
        // "l" matches Alpha and Charlie but not Bravo, who is read while this search is on.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "l"));
        idle();
        present(sfr(100, 0xF1, 31, 0xF0));
        // Bravo, read last, is listed on top although the search leaves it out.
        assertEquals("Bravo Charlie Alpha", labels());
        contextMenu(1, R.id.menuRemoveTeam);
        tap(Dialog.BUTTON_POSITIVE);
        // Row 1 is Charlie; once it is deleted only Alpha is listed, so Bravo no longer shows
        // either.
        assertEquals("Alpha", labels());
    }

    @Test
    public void showsTheAboutDialog() throws Exception {
        TeamsListActivity screen = start();
        ArrayList<String> about = texts(tapMenu(R.id.menu_action_about).getWindow().getDecorView());
        // The dialog shows the installed version name, the licence name and the trial text.
        assertTrue(about.contains(screen.getPackageManager().getPackageInfo(screen.getPackageName(), 0).versionName));
        assertTrue(about.contains(TeamsListActivity.license.getName()));
        assertTrue(about.contains(screen.getString(R.string.licenseTrial)));
        // The negative button shares the app through a chooser.
        assertEquals(screen.getString(R.string.share), tap(Dialog.BUTTON_NEGATIVE));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void findsTheTeamByChipNumberThenByChipId() {
        team(new Team(5), "Five", null);
        team(new Team(6), "Six A", null);
        // Two teams share chip number 6, and chip 6 is also the chip a team is made for by tag id.
        team(new Team(6), "Six B", null);
        SimulatedChip six = sfr(6, 0xF1, 31);
        team(new Team(six.tag.getId()), "Tagged", null);
        start();
        // Chip 5 has one team by number, so its reading takes that name.
        present(sfr(5, 0xF1, 31));
        assertEquals("Five", RecordList.records.get(0).getLabel());
        // For chip 6 the team made from the tag id wins.
        present(six);
        assertEquals("Tagged", RecordList.records.get(0).getLabel());
        // No team has chip 7, so the reading has an empty label and the name dialog opens.
        present(sfr(7, 0xF1, 31));
        assertEquals("", RecordList.records.get(0).getLabel());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.name));
    }

    @Test
    public void detectsTheCourseWithinTheLicence() {
        team(new Team(1), "One", null);
        team(new Team(2), "Two", null);
        start();
        // With no courses stored, the reading gets no course id.
        present(sfr(1, 0xF1, 32));
        assertNull(RecordList.records.get(0).getCourseId());
        Course2 a = course("A", 31), b = course("B", 32);
        team(new Team(3), "Three", b.getCode());
        // Only an extended licence scores each course; the demo one takes the first course, also
        // in place of the team's course, which it does not allow.
        present(sfr(2, 0xF1, 32));
        assertEquals(a.getDbId(), RecordList.records.get(0).getCourseId());
        // Team Three's own course is B, yet its reading is still scored on A.
        present(sfr(3, 0xF1, 32));
        assertEquals(a.getDbId(), RecordList.records.get(0).getCourseId());
        assertEquals("Three", RecordList.records.get(0).getLabel());
    }
}
