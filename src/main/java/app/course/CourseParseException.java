/*
 * Checked exception for course-file errors that can carry the offending line text and its line
 * number, and builds a localized message including them when either is set.
 */
package app.course;

import android.annotation.SuppressLint;
import android.content.Context;

import ru.jallatec.tit.sfrreader.R;

public class CourseParseException extends Exception {
    public String line;

    public int position = -1;

    CourseParseException(String msg) {
        super(msg);
    }

    @SuppressLint("DefaultLocale")
    public String formatMessage(Context context) {
        // Position stays -1 unless the three-argument constructor sets it, so the bare message is
        // used only when no detail was given.
        if (line == null && position < 0)
            return super.getMessage();
        else
            return String.format(context.getString(R.string.bad_course_line_content), super.getMessage(), position, this.line != null ? this.line.trim() : "");
    }

    public CourseParseException(String msg, String line, int position) {
        super(msg);
        this.line = line;
        this.position = position;
    }
}
