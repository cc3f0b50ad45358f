/*
 * Imports course files in several formats into the database that Fixtures.openDb sets up, reloads
 * them with loadAll, and compares each course's caption, blocks and controls as one line through
 * describe. The second test feeds malformed files and checks that each import throws its own
 * exception and message, leaving no course stored.
 */
package app.course;

import static app.course.Fixtures.openDb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ocad.io.FileSource;

@RunWith(RobolectricTestRunner.class)
public class Course2Test {
    /**
     * Writes the text as UTF-8 into the cache directory, so importFile reads a real file by its
     * name.
     */
    private static FileSource file(Context context, String name, String text) throws Exception {
        File f = new File(context.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new FileSource(f);
    }

    /**
     * Gives the caption, then " | " and the block type for each block, with its controls as
     * numbers for type 0, S for type 1 and F otherwise.
     */
    private static String describe(Course2 c) {
        StringBuilder s = new StringBuilder(c.getCaption());
        for (Course block : c.blocks) {
            s.append(" | ").append(block.type);
            for (Control k : block.controls) s.append(' ').append(k.getType() == 0 ? "" + k.number : k.getType() == 1 ? "S" : "F");
        }
        return s.toString();
    }

    @Test
    public void importsIofXmlAndBothOcadTextExports() throws Exception {
        Context context = openDb();
        // IOF XML 3.0: the randomOrder controls 32 and 33 come back as a Choice block after a
        // Direct block holding S and 31, with F last.
        Course2.importFile(context, file(context, "courses.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<CourseData xmlns=\"http://www.orienteering.org/datastandard/3.0\" iofVersion=\"3.0\">\n"
                + "<Event><Name>Cup</Name></Event><RaceCourseData><Control><Id>31</Id></Control>\n"
                + "<Course><Name>Long</Name><Length>5200</Length>\n"
                + "<CourseControl type=\"Start\"><Control>S1</Control></CourseControl>\n"
                + "<CourseControl type=\"Control\"><Control>31</Control></CourseControl>\n"
                + "<CourseControl type=\"Control\" randomOrder=\"true\"><Control>32</Control></CourseControl>\n"
                + "<CourseControl type=\"Control\" randomOrder=\"true\"><Control>33</Control></CourseControl>\n"
                + "<CourseControl type=\"Finish\"><Control>F1</Control></CourseControl></Course>\n"
                + "</RaceCourseData></CourseData>\n"));
        // A semicolon class line; it becomes course "A M21" with S 31 32 F.
        Course2.importFile(context, file(context, "classes.txt", "M21;A;0;5.2;120;S1;0.3;31;0.5;32;0.4;F1\n"));
        // Tab-separated lines; the blank line gives no course, and D, which has no control list,
        // gets an empty Direct block.
        Course2.importFile(context, file(context, "courses.txt", "B\t4.1\t130\tS1-41-42-F1\n\nC\t3.0\tS1-43-F1\nD\t12\t4.5\n"));
        File cp1251 = new File(context.getCacheDir(), "cp1251.xml");
        // The bytes are windows-1251 and the declaration says so; the Cyrillic caption must come
        // back unchanged.
        Files.write(cp1251.toPath(), ("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<CourseData iofVersion=\"3.0\"><RaceCourseData>"
                + "<Course><Name>Длинная</Name><CourseControl type=\"Control\"><Control>31</Control></CourseControl></Course>"
                + "</RaceCourseData></CourseData>\n").getBytes("windows-1251"));
        Course2.importFile(context, new FileSource(cp1251));

        Course2.loadAll();
        // One course from each XML file, one from the semicolon file and three from the tab file.
        assertEquals(6, Course2.count());
        assertEquals("Long | Direct S 31 | Choice 32 33 F", describe(Course2.getByIndex(0)));
        assertEquals("A M21 | Direct S 31 32 F", describe(Course2.getByIndex(1)));
        assertEquals("B | Direct S 41 42 F", describe(Course2.getByIndex(2)));
        assertEquals("C | Direct S 43 F", describe(Course2.getByIndex(3)));
        assertEquals("D | Direct", describe(Course2.getByIndex(4))); // 4.5 is its length
        assertEquals("Длинная | Direct 31", describe(Course2.getByIndex(5)));
    }

    @Test
    public void aBadCourseFileEndsInItsMessage() throws Exception {
        Context context = openDb();
        try {
            // The first line is valid, yet the final check finds no course stored, so a file with
            // one bad line adds nothing.
            Course2.importFile(context, file(context, "bad.txt", "B\t4.1\tS1-41-F1\nC\t3.0\tS1-4x-43-F1\n"));
            fail();
        } catch (CourseParseException e) {
            // The message gives the column of the bad token, then the line number and the line's
            // text.
            assertEquals("Column 2: \"4x\" is not a checkpoint number\nLine 2: C\t3.0\tS1-4x-43-F1", e.formatMessage(context));
        }
        try {
            // An IOF version below 3.0 is refused with an XmlPullParserException.
            Course2.importFile(context, file(context, "old.xml", "<?xml version=\"1.0\"?>\n<CourseData iofVersion=\"2.0.3\"/>\n"));
            fail();
        } catch (XmlPullParserException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unsupported IOF XML version: 2.0.3"));
        }
        try {
            // An .ocd file ends in a CourseParseException.
            Course2.importFile(context, file(context, "map.ocd", "x"));
            fail();
        } catch (CourseParseException e) {
            assertEquals("This OCAD file format is not supported", e.formatMessage(context));
        }
        assertEquals(0, Course2.count());
    }
}
