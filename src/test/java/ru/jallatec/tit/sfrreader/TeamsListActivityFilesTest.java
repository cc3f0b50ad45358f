/*
 * Drives the main screen through file imports, team presets, exports, shares and backups. It reads
 * outcomes from toasts, snackbars, started intents and the static Team, Course2 and RecordList
 * stores. start resets shared state, installs the demo licence and launches a fresh activity. file
 * writes test files into that activity's cache and returns file URIs. reading builds a
 * ReadingSession from fixed chip bytes, and read feeds one through onResult as a finished chip
 * read. Several tests first show a menu or intent path is blocked, then call the importer or
 * formatter directly.
 */
package ru.jallatec.tit.sfrreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.chip.Mark;
import app.course.Control;
import app.course.Course;
import app.course.Course2;
import app.course.ReadingSession;
import app.course.RecordList;
import app.course.Result;
import app.course.Team;
import app.sfr.chip.ReadRecordsCommand;
import app.sfr.chip.SfrChip;
import ocad.io.FileSource;
import ru.jallatec.tit.sfrreader.course.CourseListActivity;
import util.TeamsFileDetector;

/** Files in and out of the main screen: imports, preset teams, exports, shares, backup. */
@RunWith(RobolectricTestRunner.class)
public class TeamsListActivityFilesTest {
    /**
     * One course per line, semicolon separated, where the first field joins the second in the
     * caption, giving "Long Men" and "Short Women". The error test swaps its "31" for "X".
     */
    private static final String OCAD = "Men;Long;0;5.200;150;S1;0.310;31;0.420;32;0.530;F1\n"
            + "Women;Short;0;3.100;80;S1;0.400;33;0.500;F1\n";
    /**
     * A single course "Blue" with a start, control 31 and a finish, which the course test adds
     * after the two text courses.
     */
    private static final String XML = "<?xml version=\"1.0\"?><CourseData iofVersion=\"3.0\"><RaceCourseData>"
            + "<Course><Name>Blue</Name><CourseControl type=\"Start\"/><CourseControl><Control>31</Control>"
            + "</CourseControl><CourseControl type=\"Finish\"/></Course></RaceCourseData></CourseData>";
    private TeamsListActivity main;

    @Before
    public void start() throws Exception {
        // Imports look types up by file extension, so txt and xml are registered before any file
        // is opened.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("xml", "text/xml");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        new TeamsListActivityTest().reset();
        // The demo licence is what limits exports to ten results and blocks single shares below.
        TeamsListActivity.license = License.createDemo();
        main = Robolectric.buildActivity(TeamsListActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private Uri file(String name, String text) throws Exception {
        return file(name, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A second call with the same name overwrites the file, and the folder belongs to main, so
     * start must have run first.
     */
    private Uri file(String name, byte[] bytes) throws Exception {
        File f = new File(main.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return Uri.fromFile(f);
    }

    /** An SFR chip: start at 10:00, controls 31 and 32 at 10:10 and 10:20, finish at 10:30. */
    private static ReadingSession reading(int chip) {
        byte[] header = new byte[24];
        // Byte 15 of the header carries the chip number passed in.
        header[15] = (byte) chip;
        header[22] = 0x10;
        header[23] = 1;
        SfrChip state = new SfrChip(header);
        // Three four-byte records, each ending in its code: 31, 32 and 0xf0 for the finish.
        Mark[] marks = state.parseRecords(new byte[]{0, 0x10, 0x10, 31, 0, 0x20, 0x10, 32, 0, 0x30, 0x10, (byte) 0xf0});
        state.fixMarks(marks);
        // The chip number also ends the eight-byte id, so chip 7 shows as "01 02 03 04 05 06 07
        // 07" in the CSV.
        return new ReadingSession(new byte[]{1, 2, 3, 4, 5, 6, 7, (byte) chip}, state, marks);
    }

    private void read(ReadingSession r) {
        // An anonymous ReadRecordsCommand whose initializer sets result carries the session, true
        // marks the read as successful, and idling lets the list update.
        main.onResult(true, "", "", new ReadRecordsCommand() {{ result = r; }});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String snackbar() {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup bars = main.findViewById(R.id.snackbar_coordinator);
        // The newest snackbar is the last child added to the coordinator, and idling first lets a
        // pending show take effect.
        View bar = bars.getChildAt(bars.getChildCount() - 1);
        return ((TextView) bar.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static String teams() {
        StringBuilder sb = new StringBuilder();
        // Each team becomes "number label;", so two teams read "12 Team A;13 Team B;".
        for (Object t : Team.teams) sb.append(((Team) t).number).append(' ').append(((Team) t).getLabel()).append(';');
        return sb.toString();
    }

    /** An .sfr event file: one course group "Elite" and one participant "Sokol" with chip 21. */
    private static byte[] sfr() {
        // A little-endian layout reached through offsets. The int at 4 points to offset 16, which
        // holds the start of the record area, and the int at 16 + 0x8000 points 64 bytes into that
        // area. The group name goes at area + 4, chip 21 at + 68 and the name at + 88, with every
        // other byte left zero.
        int tables = 16, records = tables + 0x1c000 + 8;
        ByteBuffer b = ByteBuffer.allocate(records + 200).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(4, tables).putInt(tables, records).putInt(tables + 0x8000, records + 64);
        b.position(records + 4);
        b.put("Elite".getBytes());
        b.putInt(records + 68, 21);
        b.position(records + 88);
        b.put("Sokol".getBytes());
        return b.array();
    }

    @Test
    public void teamListsFromGetFileSendAndViewNameTheReadings() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_action_get_file);
        // The pick is a chooser whose EXTRA_INTENT carries the ACTION_GET_CONTENT request.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Two lines, each a chip then a name with an optional third field, make two teams, and the
        // preset teams screen opens afterwards.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file("t.txt", "12;Team A;C1\n13;Team B\n")));
        assertEquals("2 teams loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(LoadedTeamsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        read(reading(12));
        // Chip 12 matches the first loaded team, so the reading's row shows that team's name.
        assertTrue(TeamsListActivityTest.texts(main.findViewById(R.id.teamsList)).contains("Team A"));

        // With storage reads denied, opening the event file has to wait, and the teams stay as
        // they were until the permission result arrives.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TeamsListActivity opened = Robolectric.buildActivity(TeamsListActivity.class,
                new Intent(Intent.ACTION_VIEW, file("event.sfr", sfr()))).setup().get();
        assertEquals("12 Team A;13 Team B;", teams());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Request code 7 with a grant resumes the pending open, which replaces the whole team list
        // with the file's single participant.
        opened.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("21 Sokol;", teams());
        // A shared file opening with a byte-order mark is still read, and the label joins both
        // name fields and then the club after a comma.
        main.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("event.sfrst",
                "\uFEFFh000000\tv5.01\tx\nc000001\t14\tx\tIvan\tPetrov\tx\tx\tClub\tx\n")));
        assertEquals("14 Ivan Petrov, Club;", teams());
        // A header-only file gives a toast and leaves the previous teams in place.
        main.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("bad.sfrst", "h000000\n")));
        assertEquals("No teams found in the file", ShadowToast.getTextOfLatestToast());
        // Bytes starting with a PNG signature match no known type, so the file is named in a
        // snackbar and the teams are untouched.
        main.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("a.png", new byte[]{-119, 'P', 'N', 'G'})));
        assertEquals("Unknown file type: a.png", snackbar());
        assertEquals("14 Ivan Petrov, Club;", teams());
    }

    @Test
    public void presetTeamsAreListedAddedEditedAndSearched() {
        Team.saveTeam(new Team(5, "Alpha"));
        Course2 course = new Course2("Long course");
        Course2.addCourse(course);
        long t = SystemClock.uptimeMillis();
        // Actions 0, 2 and 1 are ACTION_DOWN, ACTION_MOVE and ACTION_UP, moving right from x 100
        // to 500 at y 500 within 20 ms. This swipe opens the preset teams screen.
        for (int i = 0; i < 3; i++)
            main.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, new int[]{0, 2, 1}[i], 100 + i * 200, 500, 0));
        assertEquals(LoadedTeamsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_preset_teams);
        LoadedTeamsActivity screen = Robolectric.buildActivity(LoadedTeamsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.teamsList);
        assertEquals(1, list.getCount());

        // Chip 5 already belongs to Alpha, so the first pass is refused with a toast and only the
        // second adds Beta.
        for (String number : new String[]{"5", "6"}) {
            shadowOf(screen).clickMenuItem(R.id.menu_add_team);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.name)).setText("Beta");
            ((EditText) dialog.findViewById(R.id.chipNumber)).setText(number);
            AutoCompleteTextView courseEdit = dialog.findViewById(R.id.course);
            // Typing part of the caption filters the course list regardless of case. The field is
            // then set to the adapter's own text for that course, so the dialog resolves exactly
            // that course.
            courseEdit.setText("lon");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(course, courseEdit.getAdapter().getItem(0));
            courseEdit.setText(((Filterable) courseEdit.getAdapter()).getFilter().convertResultToString(course));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (number.equals("5")) assertEquals("Chip 5 already belongs to Alpha", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("5 Alpha;6 Beta;", teams());
        // The new team's note holds the course code, and findByCode resolves it back to the same
        // course.
        assertEquals(course, Course2.findByCode(((Team) Team.teams.get(1)).note));
        assertEquals(2, list.getCount());

        // The search suggestion provider is queried the way the system search box does it, with
        // the typed text as the selection argument.
        Cursor rows = screen.getContentResolver().query(Uri.parse(
                "content://ru.jallatec.tit.sfrreader.search.TeamsSuggestionProvider/search_suggest_query"),
                null, " ?", new String[]{"bet"}, null);
        assertTrue(rows.moveToLast());
        assertEquals("Beta #6", rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // Sending the suggestion's query and extra data back as a search intent opens the edit
        // dialog for that team.
        screen.onNewIntent(new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)))
                .putExtra(SearchManager.EXTRA_DATA_KEY, rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA))));
        rows.close();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.name);
        assertEquals("Beta", name.getText().toString());
        name.setText("Gamma");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5 Alpha;6 Gamma;", teams());

        // A plain search filters the list to matching labels, and one with no match shows the
        // commonInfo text in the empty view.
        screen.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "alp"));
        assertEquals(1, list.getCount());
        assertEquals("Alpha", ((Team) list.getItemAtPosition(0)).getLabel());
        screen.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zeta"));
        assertEquals(screen.getString(R.string.commonInfo), ((TextView) screen.findViewById(R.id.emptyView)).getText().toString());
    }

    @Test
    public void courseFilesOpenedOrSharedIntoTheAppListAndScoreTheReadings() throws Exception {
        // Opening the course text imports both courses and then starts the course list screen.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, file("c.txt", OCAD)));
        assertEquals("2 courses loaded", ShadowToast.getTextOfLatestToast());
        CourseListActivity courses = Robolectric.buildActivity(CourseListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        List<String> shown = TeamsListActivityTest.texts(courses.findViewById(R.id.block_list));
        assertTrue(shown.toString(), shown.contains("Long Men") && shown.contains("Short Women"));
        // Sharing the XML appends its course after the two from the text file, at index 2.
        main.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("c.xml", XML)));
        assertEquals("Blue", Course2.getByIndex(2).getCaption());

        // Chip 40 has no team, so the course is chosen from the punches: 31 and 32 match "Long
        // Men", giving OK with both controls.
        read(reading(40));
        ReadingSession r = RecordList.get(0);
        assertEquals("Long Men", r.findCourse().getCaption());
        assertEquals(Result.Status.OK, r.getResult());
        assertEquals(2, r.getCompletedCount());
    }

    @Test
    public void courseFileErrorNamesItsLine() throws Exception {
        // With the first control replaced by "X" the import fails. The message names the column
        // and quotes the whole line, and no course is kept.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, file("c.txt", OCAD.replace(";31;", ";X;"))));
        assertEquals("Column 2: \"X\" is not a checkpoint number\nLine 1: " + OCAD.split("\n")[0].replace(";31;", ";X;"),
                snackbar());
        assertEquals(0, Course2.count());
    }

    @Test
    public void exportsShareTheTenReadingsTheDemoAllows() throws Exception {
        // Eleven readings are added, one more than the demo licence exports.
        for (int i = 1; i <= 11; i++) RecordList.add(0, reading(i).setLabel("T" + i));
        String[] reports = new String[2];
        int[] items = {R.id.export_csv, R.id.export_html};
        for (int i = 0; i < 2; i++) {
            main.onMenuItemClick(new RoboMenuItem(items[i]));
            Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Only 10 results exported", send.getStringExtra(Intent.EXTRA_SUBJECT));
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The report is shared through the app's FileProvider, and its last path segment names
            // the file in the share folder.
            assertEquals("ru.jallatec.tit.sfrreader.fileprovider", uri.getAuthority());
            reports[i] = new String(Files.readAllBytes(new File(main.getShareDir(), uri.getLastPathSegment()).toPath()));
        }
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one counts the separators
        // exactly: ten CSV rows and ten table rows.
        assertEquals(10, reports[0].split("\nsfr;", -1).length - 1);
        assertTrue(reports[0].contains("Trial licence: only the first 10 results are exported."));
        assertEquals(10, reports[1].split("<tr>", -1).length - 1);
        assertTrue(reports[1].contains("<p class=\"err\">Trial licence: only the first 10 results are exported."));
    }

    @Test
    public void oneReadingIsSharedOnlyBehindTheLicence() {
        read(reading(7));
        shadowOf(main).clearNextStartedActivities();
        ViewGroup rows = main.findViewById(R.id.teamsList);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (TeamsListActivityTest.texts(rows.getChildAt(i)).contains("Chip 7")) rows.getChildAt(i).performLongClick();
        main.onContextItemSelected(new RoboMenuItem(R.id.menuExportTeam));
        assertEquals("Sharing a result needs a licence. ", snackbar());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Calling share directly bypasses the licence check, and the shared text starts with the
        // reading's title line.
        ReportFormatter.share(main, RecordList.get(0), false);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Chip 7\n"));
    }

    @Test
    public void backupAndRestoreRunOnlyBehindTheDebugFeature() throws Exception {
        RecordList.add(0, reading(3).setLabel("Kept"));
        // The backup item is hidden, yet clicking it directly still writes the backup and shares
        // the database file.
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_backup).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_action_backup);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("SFRReader_bkp.sqlite", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The backup is copied under another name, so clearing and refilling the list cannot
        // change it.
        Uri backup = file("b.sqlite", Files.readAllBytes(new File(main.getShareDir(), "SFRReader_bkp.sqlite").toPath()));
        RecordList.clear(true);
        RecordList.add(0, reading(4).setLabel("Lost"));

        // A shared database file is not an import type, so the snackbar names it and the list
        // keeps "Lost".
        main.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, backup));
        assertEquals("Unknown file type: b.sqlite", snackbar());
        assertEquals("Lost", RecordList.get(0).getLabel());
        // Importing the copy straight through importDatabase restores the saved list, which puts
        // "Kept" back at the top.
        main.importDatabase(new FileSource(new File(backup.getPath())));
        assertEquals("db import succeeded!", ShadowToast.getTextOfLatestToast());
        assertEquals("Kept", RecordList.get(0).getLabel());
    }

    @Test
    public void fileTypesAreDetected() throws Exception {
        // The first text still counts as teams despite a comment line, a blank line, spaces around
        // separators and a line with only a name. The other two texts do not.
        String[] teams = {"// list\n\n12 ; Team A ; C1\nTeam B\n", "12;A;B;C\n", "Team A;C1\n"};
        boolean[] isTeams = {true, false, false};
        for (int i = 0; i < 3; i++)
            assertEquals(teams[i], isTeams[i], TeamsFileDetector.isTeamsFile(new FileSource(new File(file("t.txt", teams[i]).getPath()))));
        // detectFileType gives 1 for the teams text and for the database header, and 3 for all
        // three course formats, including tab-separated lines with dash-joined controls.
        assertEquals(1, type("t.txt", teams[0]));
        assertEquals(3, type("c.txt", OCAD));
        assertEquals(3, type("c.txt", "Long\t5.2\t150\t10\tS1-31-32-F1\nShort\t3.1\t80\t10\tS1-33-F1\n"));
        assertEquals(3, type("c.xml", XML));
        assertEquals(1, type("b.sqlite", "SQLite format 3"));
    }

    private int type(String name, String text) throws Exception {
        return main.detectFileType(new FileSource(new File(file(name, text).getPath())));
    }

    @Test
    public void reportRowsAndTheirLimit() {
        Course2 blue = new Course2("Blue");
        Course block = new Course();
        block.type = Course.CourseType.Direct;
        // Blue holds one Direct block with 31 and 32 between two controls numbered 0. Reading 7 is
        // put on it, and reading 8 gets no course.
        for (int[] control : new int[][]{{0, 1}, {31, 0}, {32, 0}, {0, 2}}) block.addControl(new Control(control[0], control[1]));
        blue.addBlock(block);
        Course2.addCourse(blue);
        RecordList.add(0, reading(8));
        // Readings are inserted at the top, so Seven comes first in the export and chip 8 second.
        RecordList.add(0, reading(7).setLabel("Seven").setCourseId(blue.getDbId()));
        ReportFormatter formatter = new ReportFormatter(main);

        // A limit of -1 exports every reading, and the title follows a blank line at the end.
        String csv = RecordList.exportAll(formatter, false, false, -1, "Title", "", "");
        String[] lines = csv.split("\n");
        assertEquals(ReportFormatter.getCsvHeader(), lines[0]);
        assertTrue(lines[1], lines[1].startsWith("sfr;01 02 03 04 05 06 07 07 ;7;\"Seven\";\"Blue\";OK;\"2 CP in 30:00\";1;10:00:00;"));
        // Each control is written as its code, then its time, so the finish code 0xf0 prints as
        // 240.
        assertTrue(lines[1], lines[1].endsWith(";31;10:10:00;32;10:20:00;240;10:30:00"));
        assertTrue(lines[2].startsWith("sfr;01 02 03 04 05 06 07 08 ;8;\"\";\"\";"));
        assertTrue(csv.endsWith("\n\nTitle"));
        // With limit 1, splitting at row starts gives two pieces, so only one row is written.
        assertEquals(2, RecordList.exportAll(formatter, false, false, 1, "Title", "Demo", "").split("\nsfr;").length);

        // Ranking Blue gives Seven place 1 in the HTML table, and the unlabelled reading is shown
        // by its chip as "#8".
        RecordList.assignRanks(blue.getDbId(), false);
        String html = RecordList.exportHtml(formatter, false, -1, "", false);
        assertTrue(html, html.contains("<thead><th colspan=\"3\" class=\"lft\">Blue</th><th>2</th><th class=\"lft\">Time</th><th>Total</th></thead>"));
        assertTrue(html, html.contains("\n<tr><td class=\"lft\">1</td>\n<td class=\"lft name\">Seven\n<div class=\"split\">"));
        assertTrue(html, html.contains("</div></td>\n<td>30:00</td><td>&nbsp;</td><td>&nbsp;</td><td>7</td></tr>\n"));
        assertTrue(html.contains("<td class=\"lft name\">#8\n"));
        assertEquals(1, RecordList.exportHtml(formatter, false, 1, "", false).split("<tr>").length - 1);
        SfrChip chip = new SfrChip(new byte[24]);
        Mark[] marks = chip.parseRecords(new byte[]{0, 0x10, 0x10, (byte) 0xf2, 0, 0x20, 0x10, 32});
        // Control 32 at 10:20 is written before the 0xf2 record at 10:10, which prints as 242, so
        // this row does not list punches in time order.
        String rowOrder = formatter.exportCsv(new ReadingSession(new byte[8], chip, marks), false, true);
        assertTrue(rowOrder, rowOrder.endsWith(";;;32;10:20:00;242;10:10:00\n"));
        // A session with neither chip nor marks still gives a row, ending in blank cells.
        String unread = formatter.toHtmlRow(false, new ReadingSession(new byte[8], null, null), null, null);
        assertTrue(unread, unread.endsWith("<td>&nbsp;</td><td></td></tr>\n"));
    }
}
