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
    public int chipType;
    /** The first page of the header and the number of pages it spans. */
    protected final int firstPage;
    protected final int pageCount;

    protected ChipState(int firstPage, int pageCount, byte[] data) {
        this.firstPage = firstPage;
        this.pageCount = pageCount;
        this.data = data == null ? new byte[0] : data.clone();
    }

    /**
     * Moves d1 to the day of d shifted by diff days, keeping d1's time of day. Returns whether d1
     * then lies more than toleranceMinutes after d, that is whether it belongs to an earlier day.
     */
    public static boolean sameDayOffset(GregorianCalendar d1, int diff, GregorianCalendar d, int toleranceMinutes) {
        if (d1 == null || d == null)
            return false;
        d1.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
        d1.add(Calendar.DAY_OF_MONTH, diff);
        long ahead = d1.getTimeInMillis() - d.getTimeInMillis() - diff * 24L * 3600 * 1000;
        return ahead > toleranceMinutes * 60L * 1000;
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

    public boolean isSpecial() {
        return false;
    }

    public byte[] toBytes() {
        return data;
    }

    public Mark getStartMark() {
        return mark;
    }

    /** A chip is active when it holds a start mark. */
    public boolean isActive() {
        return mark != null && mark.code != 0;
    }

    /** The header holds no usable bytes. */
    public boolean isInvalid() {
        return data.length == 0 || chipId == 0 && chipType == 0;
    }

    /** The marks with their types, as this chip classifies them. */
    public Mark[] toRecords(Mark[] marks) {
        if (marks == null)
            return null;
        Mark[] records = new Mark[marks.length];
        for (int i = 0; i < marks.length; i++)
            records[i] = new Mark(marks[i], classifyMark(marks[i]));
        return records;
    }

    /** The control punches alone. */
    public Mark[] filterMarks(Mark[] marks) {
        if (marks == null)
            return null;
        ArrayList<Mark> punches = new ArrayList<>();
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
        return "#" + chipId;
    }

    public int getPointCount() {
        return getMarkCount() & 0xff;
    }
}
