/*
 * Describes one control of a course: its number, a type kept within 0..3, penalty and bonus values
 * and the required and skip flags. The same six fields travel two ways, as ContentValues columns
 * for storage and as a Parcel, where writeToParcel and the private Parcel constructor must keep
 * one field order.
 */
package app.course;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class Control implements Parcelable {
    public static final Parcelable.Creator<Control> CREATOR = new Parcelable.Creator<Control>() {

        @Override
        public Control createFromParcel(Parcel parcel) {
            return new Control(parcel);
        }

        @Override
        public Control[] newArray(int size) {
            return new Control[size];
        }
    };

    public int number;
    private int type;
    int penalty;
    int bonus;
    boolean required;
    boolean skip;

    public Control(int number, int type) {
        this.number = number;
        this.setType(type);
    }

    public int getType() {
        return type;
    }

    /**
     * Any type outside 0..3 becomes 0, so setType(5) stores 0; it returns this so calls can be
     * chained.
     */
    public Control setType(int value) {
        this.type = (value < 0 || value > 3) ? 0 : value;
        return this;
    }

    public int describeContents() {
        return 0;
    }

    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("num", this.number);
        values.put("type", this.type);
        values.put("penalty", this.penalty);
        values.put("bonus", this.bonus);
        values.put("required", this.required);
        values.put("skip", this.skip);
        return values;
    }

    /**
     * Booleans are written as 1 or 0 ints, and the private Parcel constructor reads them back by
     * comparing with 1, in this same order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.number);
        dest.writeInt(this.type);
        dest.writeInt(this.penalty);
        dest.writeInt(this.bonus);
        dest.writeInt(this.required ? 1 : 0);
        dest.writeInt(this.skip ? 1 : 0);
    }

    Control(int num, int type, int penalty, int bonus, boolean required, boolean skip) {
        this.number = num;
        this.setType(type);
        this.penalty = penalty;
        this.bonus = bonus;
        this.required = required;
        this.skip = skip;
    }

    private Control(Parcel s) {
        number = s.readInt();
        type = s.readInt();
        penalty = s.readInt();
        bonus = s.readInt();
        required = s.readInt() == 1;
        skip = s.readInt() == 1;
    }
}
