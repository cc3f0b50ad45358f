/*
 * Parses a course file into a list of Course2 objects, one per non-empty line, each holding at
 * most one Direct block of controls. parseStream detects the charset, samples the first lines to
 * choose between a semicolon-separated OCAD layout and a tab-separated layout, then reopens the
 * source and parses each line with the matching method. lineNumber is shared state: parseStream
 * counts every line and the line parsers put it into each CourseParseException. parseControl turns
 * one token into a start, normal or finish control for both layouts.
 */
package app.course;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.log.Logger;
import ocad.io.CharsetDetector;
import ocad.io.Source;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.ReportFormatter;

public class OcadCourseParser {
    private final Context context;
    /**
     * 1-based number of the line being parsed, reset at the start of each parseStream call.
     */
    private int lineNumber;
    private boolean ocadFormat;

    public OcadCourseParser(Context context) {
        this.context = context;
        lineNumber = 0;
    }

    private Course2 parseOcadLine(String line) throws CourseParseException {
        String[] cols = line.split("\\s*;\\s*");
        if (cols.length < 3) throw new CourseParseException(context.getString(R.string.bad_course_cols_cnt), line, lineNumber);
        // The name joins column 1, column 0 and column 2 through joinNonEmpty, with a column 2 of
        // "0" treated as empty.
        Course2 course = new Course2(ReportFormatter.joinNonEmpty(cols[1], " ", ReportFormatter.joinNonEmpty(cols[0], " ", TextUtils.isEmpty(cols[2]) || "0".equals(cols[2]) ? "" : cols[2])));
        // Lines with 3 to 5 columns give a course with no block at all.
        if (cols.length < 6) return course;

        Course block = new Course();
        block.type = Course.CourseType.Direct;
        course.addBlock(block);

        for (int i = 5; i < cols.length; i++) {
            // From column 5 on, odd columns hold codes and even ones are passed over unless they
            // are the last column. The index (i - 4) / 2 maps column 5 to 0 and column 7 to 1, so
            // only the first code column may be a non-numeric start.
            if (i % 2 == 0 && i != cols.length - 1) continue;
            if (TextUtils.isEmpty(cols[i]) || cols[i].contains(".") || cols[i].contains(",")) continue;
            Control control = parseControl(cols[i], (i - 4) / 2, i == cols.length - 1, line);
            block.addControl(control);
        }

        return course;
    }

    private Course2 parseCourseLine(String line) throws CourseParseException {
        String[] cols = splitTabs(line);
        if (cols.length < 3) throw new CourseParseException(context.getString(R.string.bad_course_cols_cnt), line, lineNumber);

        Course2 course = new Course2(cols[0]);
        String controlList = null;
        // Scans from column 2 and keeps the first column that isCodeToken accepts as the
        // dash-separated control list.
        for (int i = 2; i < cols.length && controlList == null; i++)
            if (isCodeToken(cols, i))
                controlList = cols[i];

        // With no list, splitting "" gives one empty point, so the course gets an empty Direct
        // block; a list made only of dashes, such as "-", splits into no points and gives a course
        // with no block.
        String[] points = (controlList == null ? "" : controlList).split("-");
        if (points.length == 0) return course;

        Course block = new Course();
        block.type = Course.CourseType.Direct;
        course.addBlock(block);

        if (points.length == 1 && TextUtils.isEmpty(points[0]))
            return course;

        for (int i = 0; i < points.length; i++) {
            if (points[i].startsWith("(")) throw new CourseParseException(context.getString(R.string.parallel_not_supported), line, lineNumber);
            boolean last = i == (points.length - 1);
            Control control = parseControl(points[i], i, last, line);
            block.addControl(control);
        }

        return course;
    }

    private Control parseControl(String col, int idx, boolean isLast, String line) throws CourseParseException {
        // A token that is not an integer keeps code -1 and is a start (type 1) at index 0, a
        // finish (type 2) when last, and an error elsewhere, reported with its 1-based position:
        // "X" at index 2 of four points fails as point 3. Integer tokens are normal controls (type
        // 0).
        int code = -1, type = 2;
        try { code = Integer.parseInt(col); } catch (NumberFormatException ignore) { }
        if (code == -1) {
            if (idx == 0) type = 1;
            else if (!isLast) throw new CourseParseException(context.getString(R.string.bad_start_check_number, idx + 1, col), line, lineNumber);
            else type = 2;
        } else
            type = 0;
        return new Control(type == 0 ? code : 0, type);
    }

    private static boolean detectOcad(Source source, CharsetDetector.CharsetResult charset) {
        return (Boolean) CharsetDetector.readWith(source, (s, c) -> countSeparators(s, (CharsetDetector.CharsetResult) c), charset, false, "detect ocad type");
    }

    private static Boolean countSeparators(InputStream stream, CharsetDetector.CharsetResult charset) throws IOException {
        stream.skip(charset.bomLength);
        BufferedReader buf = new BufferedReader(new InputStreamReader(stream, charset.charset));
        int lineCnt = 0, tabCnt = 0, semicolCnt = 0;
        String line = null;
        // Counts over at most the first 5 lines; semicolons must outnumber tabs for the OCAD
        // layout, so a tie, an empty file included, selects the tab layout.
        while ((line = buf.readLine()) != null && lineCnt < 5) {
            lineCnt++;
            for (int i = line.length() - 1; i >= 0; i -= 1) {
                char c = line.charAt(i);
                if (c == '\t')
                    tabCnt++;
                else if (c == ';')
                    semicolCnt++;
            }
        }
        return semicolCnt > tabCnt;
    }

    /**
     * Any column containing a dash is the control list; other columns qualify only when last. A
     * last column past index 3 is always accepted, while at index 2 or 3 it is rejected only when
     * it is a number in (0, 240]: "3.5" is rejected, "300" and "S1" are accepted.
     */
    private static boolean isCodeToken(String[] lineParts, int i) {
        if (i < 0 || i >= lineParts.length) return false;
        String part = lineParts[i];
        if (part.contains("-")) return true;
        if (i < lineParts.length - 1) return false;
        if (i > 3) return true;
        try {
            float len = Float.parseFloat(part);
            return len <= 0 || len > 240;
        } catch (NumberFormatException ex) {
            return true;
        }
    }

    /**
     * Unlike String.split, keeps a trailing empty part: "a\tb\t" gives "a", "b" and "", each part
     * trimmed; an empty line gives no parts.
     */
    private static String[] splitTabs(String line) {
        int length = line.length();
        ArrayList<String> parts = new ArrayList<>();
        if (length == 0) return new String[0];

        int part = 0;
        for (int i = 0; i < length; i++)
            if (line.charAt(i) == '\t') {
                parts.add(line.substring(part, i).trim());
                part = i + 1;
            }

        if (part < length) parts.add(line.substring(part, length).trim());
        else if (part == length) parts.add("");
        return parts.toArray(new String[0]);
    }

    public boolean isOcad() {
        return ocadFormat;
    }

    public ArrayList<Course2> parseStream(Source source) throws CourseParseException {
        CharsetDetector.CharsetResult charset = CharsetDetector.detect(source, 2048);
        ocadFormat = detectOcad(source, charset);
        ArrayList<Course2> courses = new ArrayList<>();
        InputStream inputStream = null;

        try {
            lineNumber = 0;
            inputStream = source.openStream();
            inputStream.skip(charset.bomLength);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset.charset));

            String line = null;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // Empty lines are skipped but still counted, so reported line numbers match the
                // file.
                if (TextUtils.isEmpty(line)) continue;
                Course2 course = ocadFormat ? parseOcadLine(line) : parseCourseLine(line);

                courses.add(course);
            }

            inputStream.close();
            return courses;
        } catch (CourseParseException ex) {
            try { inputStream.close(); } catch (IOException ignore) { }
            throw ex;
        } catch (IOException ex) {
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException ignore) { }
            }
            Logger.error(ex, "parse ocad from %s", ocadFormat ? "class" : "course");
        }
        return null;
    }
}
