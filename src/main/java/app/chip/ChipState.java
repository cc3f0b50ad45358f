/*
 * Holds a chip header's bytes with its id, code and start mark, and turns raw marks into typed
 * records. toRecords puts the header's start mark first as type 1 when its code is non-zero, and
 * types the rest through the subclass's classifyMark. filterMarks keeps only the records
 * classified 0. Validity rests on a non-empty copy of the bytes and a non-zero getNumber, which by
 * default is chipId. sameDayOffset is a standalone helper that rewrites its first calendar in
 * place.
 */
package app.chip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The header of a chip as read: its bytes, id, type and start mark. Subclasses say how a chip
 * system names itself, counts and classifies its marks.
 */
public abstract class ChipState {
    /** All the header bytes, as read. */
    public final byte[] data;
    public int chipId;
    public Mark mark;
    public int chipCode;

    /** firstPage and pageCount place the header on the chip; data holds all its bytes. */
    protected ChipState(int firstPage, int pageCount, byte[] data) {
        // The bytes are cloned, so later changes to the caller's array do not reach data; null
        // becomes an empty array, which isInvalid then reports.
        this.data = data == null ? new byte[0] : data.clone();
    }

    /**
     * Moves d1 to today shifted by diff days, keeping its time of day. When d1 then lies more than
     * toleranceMinutes after d, it belongs to the day before: d1 moves back one more day and true
     * is returned.
     */
    public static boolean sameDayOffset(GregorianCalendar d1, int diff, GregorianCalendar d, int toleranceMinutes) {
        if (d1 == null || d == null)
            return false;
        GregorianCalendar today = new GregorianCalendar();
        // Only year, month and day are replaced, so the hours, minutes and seconds of d1 stay as
        // they were.
        d1.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        d1.add(Calendar.DAY_OF_MONTH, diff);
        // The tolerance is widened to long milliseconds before multiplying. Example with diff 0
        // and tolerance 10: d1 at 12:05 against d at 12:00 is 5 minutes ahead and stays; against d
        // at 11:50 it is 15 minutes ahead and moves to yesterday 12:05.
        if (d1.getTimeInMillis() - d.getTimeInMillis() <= toleranceMinutes * 60L * 1000)
            return false;
        d1.add(Calendar.DAY_OF_MONTH, -1);
        return true;
    }

    /** The chip system's key, under which the state is saved and by which it is restored. */
    public abstract String getName();

    /** A label of the chip's kind for the user. */
    public String getTypeName() {
        return getName();
    }

    /** Takes the marks read from the chip's body. */
    public abstract void attachMarks(Mark[] marks);

    /** The number of marks the header reports. */
    public abstract byte getMarkCount();

    /** The type of a mark on this chip: 0 a control punch, otherwise a special mark. */
    public abstract int classifyMark(Mark mark);

    /**
     * Base chips are never special, so isActive is false unless a subclass overrides isSpecial.
     */
    public boolean isSpecial() {
        return false;
    }

    public byte[] toBytes() {
        return data;
    }

    public Mark getStartMark() {
        return mark;
    }

    /** A chip is active when it carries a station command instead of a runner's marks. */
    public boolean isActive() {
        return isSpecial();
    }

    /** The header holds no usable bytes or no chip number. */
    public boolean isInvalid() {
        return data.length == 0 || getNumber() == 0;
    }

    /**
     * The marks with their types, as this chip classifies them, after the header's start mark
     * (type 1) when the chip holds one.
     */
    public Mark[] toRecords(Mark[] marks) {
        if (marks == null)
            return null;
        // A start mark with code 0 counts as absent, so the records then begin straight with the
        // body marks.
        int first = mark != null && mark.code != 0 ? 1 : 0;
        Mark[] records = new Mark[marks.length + first];
        if (first != 0)
            records[0] = new Mark(mark, 1);
        for (int i = 0; i < marks.length; i++)
            records[i + first] = new Mark(marks[i], classifyMark(marks[i]));
        return records;
    }

    /** The control punches alone. */
    public Mark[] filterMarks(Mark[] marks) {
        if (marks == null)
            return null;
        ArrayList<Mark> punches = new ArrayList<>();
        // Going through toRecords means the header's start mark, typed 1, is never among the
        // punches.
        for (Mark record : toRecords(marks))
            if (record.type == 0)
                punches.add(record);
        return punches.toArray(new Mark[0]);
    }

    /** The chip's number. */
    public int getNumber() {
        return chipId;
    }

    public String getChipLabel() {
        return "#" + getNumber();
    }

    public int getPointCount() {
        // The count byte is read unsigned, so a header byte of 0xC8 gives 200, not -56.
        return getMarkCount() & 0xff;
    }
}
