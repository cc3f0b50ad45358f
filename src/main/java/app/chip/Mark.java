/*
 * Holds one punch and carries it in two forms: as a Parcelable, and as a flat byte array through
 * toBytes and fromBytes. Both forms write the code, the time in milliseconds, the type and the
 * penalty, in that order. The copy constructor keeps code, time and penalty while replacing the
 * type. A missing time is written as 0 and read back as a calendar at epoch zero, not as null.
 */
package app.chip;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * One punch read from a chip: the station code, the time, its type (0 a control punch, 1 start,
 * 2 finish, others as the chip classifies them) and the penalty it scores.
 */
public class Mark implements Parcelable {
    /** Bytes of one mark in toBytes: code, time, type and penalty. */
    private static final int SIZE = 4 + 8 + 4 + 4;

    public int code;
    public GregorianCalendar time;
    public int type;
    public int penalty;

    public static final Creator<Mark> CREATOR = new Creator<Mark>() {
        @Override
        public Mark createFromParcel(Parcel source) {
            // Reads in the same order writeToParcel writes; withPenalty sets the fourth field
            // because no constructor takes it.
            return new Mark(source.readInt(), source.readLong(), source.readInt()).withPenalty(source.readInt());
        }

        @Override
        public Mark[] newArray(int size) {
            return new Mark[size];
        }
    };

    public Mark() {
    }

    /** A copy of m with the given type. */
    public Mark(Mark m, int type) {
        this(m.code, m.time == null ? 0 : m.time.getTimeInMillis(), type);
        penalty = m.penalty;
    }

    public Mark(int code, long timeMillis, int type) {
        this.code = code;
        this.time = new GregorianCalendar();
        this.time.setTimeInMillis(timeMillis);
        this.type = type;
    }

    private Mark withPenalty(int penalty) {
        this.penalty = penalty;
        return this;
    }

    /** Chip codes are unsigned bytes. */
    public void setCode(byte code) {
        // Masking turns a signed byte -1 into 255 instead of keeping it negative.
        this.code = code & 0xff;
    }

    /** The time of day, or an empty text where the mark has no time. */
    public String getTimeText() {
        return time == null ? "" : new SimpleDateFormat("HH:mm:ss").format(time.getTime());
    }

    public boolean sameAs(Mark other) {
        // Penalty is not compared; times match on their milliseconds only, so calendars in
        // different time zones holding the same instant are equal.
        return other != null && code == other.code && type == other.type
                && (time == null ? other.time == null
                : other.time != null && time.getTimeInMillis() == other.time.getTimeInMillis());
    }

    /** A punched start (type 1), as opposed to a mass start (type 5). */
    public static boolean isStartStatus(int type) {
        return type == 1;
    }

    public static byte[] toBytes(Mark[] marks) {
        int count = marks == null ? 0 : marks.length;
        // Each mark takes 20 bytes, big-endian as ByteBuffer writes by default; a null or empty
        // array gives an empty result.
        ByteBuffer out = ByteBuffer.allocate(count * SIZE);
        for (int i = 0; i < count; i++) {
            Mark m = marks[i];
            out.putInt(m.code).putLong(m.time == null ? 0 : m.time.getTimeInMillis()).putInt(m.type).putInt(m.penalty);
        }
        return out.array();
    }

    public static Mark[] fromBytes(byte[] bytes) {
        // Trailing bytes short of a whole mark are ignored: 45 bytes give two marks.
        int count = bytes == null ? 0 : bytes.length / SIZE;
        Mark[] marks = new Mark[count];
        ByteBuffer in = ByteBuffer.wrap(bytes == null ? new byte[0] : bytes);
        for (int i = 0; i < count; i++)
            marks[i] = new Mark(in.getInt(), in.getLong(), in.getInt()).withPenalty(in.getInt());
        return marks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeLong(time == null ? 0 : time.getTimeInMillis());
        dest.writeInt(type);
        dest.writeInt(penalty);
    }
}
