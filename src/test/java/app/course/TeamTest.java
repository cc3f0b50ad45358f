/*
 * Writes team files in three formats into the cache directory and imports each one through
 * Team.importFile. It reads the teams back from the database as sorted "number name / note"
 * strings. sfrFile lays out a little-endian binary event file by hand, the .sfrst text is a
 * tab-separated list, and the .csv holds semicolon rows. Each import replaces the teams before it,
 * while a file with no team throws and leaves the current teams as they are.
 */
package app.course;

import static app.course.Fixtures.openDb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import ocad.io.FileSource;
import ocad.io.Source;

@RunWith(RobolectricTestRunner.class)
public class TeamTest {
    private static void text(ByteBuffer b, String s) {
        // Windows-1251 has one byte per character, so 16 - length is the zero padding. A name
        // longer than 16 characters would make the array size negative and throw.
        b.put(s.getBytes(Charset.forName("Windows-1251"))).put(new byte[16 - s.length()]);
    }

    /** An event file as CourseParser reads it: a table offset, section tables of record offsets, records. */
    private static byte[] sfrFile() {
        int table = 0x400;
        ByteBuffer b = ByteBuffer.allocate(table + 0x8000 + 12).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 4 holds the table offset 0x400. The table's first entry points to the record at
        // 0x40, and the entries at table + 0x8000 and + 0x8004 point to the two team records at
        // 0x100 and 0x200.
        b.putInt(4, table).putInt(table, 0x40).putInt(table + 0x8000, 0x100).putInt(table + 0x8004, 0x200);
        b.position(0x40);
        b.putInt(1);
        text(b, "M21");
        for (int i = 0; i < 10; i++) b.putInt(0);
        // Each row gives a record offset, a team number and a value written after the two names.
        // Team 101 comes back as "Club Fox" with note M21, and team 102, with an empty first text,
        // as "Wolf" with no note.
        for (int[] p : new int[][]{{0x100, 101, 0}, {0x200, 102, 5}}) {
            b.position(p[0]);
            b.putInt(1).putInt(p[1]);
            text(b, p[1] == 101 ? "Fox" : "");
            text(b, p[1] == 101 ? "Club" : "Wolf");
            b.putInt(p[2]).putInt(0).putInt(0).putInt(0);
        }
        return b.array();
    }

    private static String imported(Context context, String name, byte[] bytes) throws Exception {
        File f = new File(context.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return imported(context, new FileSource(f));
    }

    private static String imported(Context context, Source source) throws Exception {
        Team.importFile(context, source);
        Team.loadFromDb();
        ArrayList<String> teams = new ArrayList<>();
        for (Object o : Team.teams) {
            Team t = (Team) o;
            // A team without a note gets no " / " part.
            teams.add(t.number + " " + t.getFullName() + (t.note == null ? "" : " / " + t.note));
        }
        // Sorting keeps the result independent of the order the database returns.
        Collections.sort(teams);
        return teams.toString();
    }

    @Test
    public void importsEventFilesTerminalListsAndCsvIntoTheDatabase() throws Exception {
        Context context = openDb();
        assertEquals("[101 Club Fox / M21, 102 Wolf]", imported(context, "event.sfr", sfrFile()));
        // A stream that skips at most 2048 bytes a call, as InputStream's own skip does, reads the same.
        File event = new File(context.getCacheDir(), "event.sfr");
        assertEquals("[101 Club Fox / M21, 102 Wolf]", imported(context, new FileSource(event) {
            @Override
            public FileInputStream openStream() throws FileNotFoundException {
                return new FileInputStream(event) {
                    @Override
                    public long skip(long n) throws IOException {
                        return super.skip(Math.min(n, 2048));
                    }
                };
            }
        }));
        // The list starts with a byte order mark, and Boris's club is quoted with doubled inner
        // quotes.
        byte[] sfrst = ("\uFEFFh000000\tv5.01\tSmartTerminal\r\n"
                + "c000001\t12\t\tClub\tAnna\t\t\tW21\t1\r\n"
                + "c000002\t13\t\t\"Club \"\"N\"\"\"\tBoris\t\t\t\t1\r\n"
                + "r000001\t12\r\n").getBytes(StandardCharsets.UTF_8);
        // Only this file's two teams are listed, so the event-file teams were replaced. Boris's
        // club comes out as Club "N".
        assertEquals("[12 Club Anna, W21, 13 Club \"N\" Boris]", imported(context, "teams.sfrst", sfrst));
        // Each row gives number, name and note. The // line is skipped, and an empty number is
        // read as 0.
        assertEquals("[0 Boris, 7 Anna / W21]", imported(context, "teams.csv",
                "7;Anna;W21\n// comment\n;Boris\n".getBytes(StandardCharsets.UTF_8)));

        // A file that holds no team keeps the teams there are.
        try {
            // The header alone holds no c line, so the import throws before anything replaces the
            // teams.
            imported(context, "bad.sfrst", "\uFEFFh000000\tv4\tx\n".getBytes(StandardCharsets.UTF_8));
            fail();
        } catch (CourseParseException e) {
            assertEquals("No teams found in the file", e.getMessage());
        }
        // The two CSV teams remain.
        assertEquals(2, Team.teams.size());
    }
}
