/*
 * Holds one course's settings and its ordered list of controls, and applies the course rules to a
 * finished Result. Setters take user text, store it with Integer.MIN_VALUE marking a blank entry,
 * then notifyCourseChanged saves this block through the DAO, marks the owning Course2 changed and
 * notifies Observers. Control list edits go through saveAndRefresh instead, which saves only the
 * checkpoints and notifies no Observers. The fields move to storage via toContentValues and
 * between components as a Parcel.
 */
package app.course;

import android.content.ContentValues;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.log.Logger;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Observable;

public class Course extends Observable implements Parcelable {

    /**
     * Ordinals are what is stored in the type column and the parcel, so reordering or inserting
     * constants changes what saved courses mean.
     */
    public enum CourseType {
        Direct,
        Choice,
        Rogaine,
        Choice1,
        MarkRoute,
    }

    public static final Parcelable.Creator<Course> CREATOR = new Parcelable.Creator<Course>() {

        @Override
        public Course createFromParcel(Parcel parcel) {
            return new Course(parcel);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };

    /**
     * Null until setId or the loading constructor sets it; toContentValues leaves out the id
     * column while it is null.
     */
    private Long id;
    String caption;
    public CourseType type;
    int maxTime = 60 * 60;
    int graceTime = 30 * 60;
    int pointPerMin = 1;
    boolean penaltyUnit;
    int minCp;
    /**
     * -1 means no cap: applyRules caps only when maxCp is above 0, and getMaxCpText shows any
     * negative value as blank.
     */
    int maxCp = -1;
    boolean massStartEnabled;
    GregorianCalendar massStartTime;
    GregorianCalendar startOpenTime;
    GregorianCalendar startCloseTime;
    GregorianCalendar finishCloseTime;

    public ArrayList<Control> controls;

    public Course() {
    }

    private static CourseType typeFromCode(int code) {
        // A code that is no CourseType ordinal comes back as Direct.
        return (code >= 0 && code < CourseType.values().length) ?
                CourseType.values()[code] :
                CourseType.Direct;
    }

    /**
     * An empty string gives Integer.MIN_VALUE, the blank marker, whatever the default; only
     * unparsable text gives defaultValue, so "x" with default 1 yields 1.
     */
    private static int parseIntOrDefault(String s, int defaultValue) {
        if (TextUtils.isEmpty(s)) {
            return Integer.MIN_VALUE;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Saving runs only when a Course2 holding this block is found, but Observers are told in both
     * cases; setChanged must come first or notifyObservers does nothing.
     */
    private void notifyCourseChanged() {
        Course2 cc = Course2.findByBlock(this);
        if (cc != null) {
            ScanDatabase.getDao().saveBlock(cc, this);
            cc.markChanged();
        } else {
            Logger.debug("null course!");
        }
        setChanged();
        notifyObservers();
    }

    /**
     * Counts the controls other than a trailing type 2 and a leading type 1, so types [1,0,0,2]
     * give 2, and an empty or null list gives 0.
     */
    public int countScoredControls() {
        if (controls == null) {
            return 0;
        }
        int scoreCount = controls.size();
        if (scoreCount == 0) {
            return 0;
        }
        if (controls.get(scoreCount - 1).getType() == 2) {
            scoreCount--;
        }
        if (controls.get(0).getType() == 1) {
            scoreCount--;
        }
        return scoreCount;
    }

    /**
     * A negative limit returns the live list itself, so edits to the result change the course.
     * Otherwise type 1 and 2 controls are always kept and other controls only while the budget
     * lasts: limit 2 over types [1,0,0,0,2] gives [1,0,0,2], and limit 0 keeps only types 1 and 2.
     */
    public ArrayList<Control> getControlsUpTo(int maxControls) {
        if (controls == null) {
            return new ArrayList<>();
        }
        if (maxControls < 0) {
            return controls;
        }
        ArrayList<Control> result = new ArrayList<>(Math.min(maxControls, controls.size()));
        Iterator<Control> iterator = controls.iterator();
        while (iterator.hasNext()) {
            Control control = iterator.next();
            int type = control.getType();
            boolean isCheckpoint = type != 1 && type != 2;
            if (maxControls > 0 || !isCheckpoint) {
                result.add(control);
            }
            if (isCheckpoint) {
                maxControls--;
            }
        }
        return result;
    }

    /**
     * Maps only the blank marker to 0, so the default -1 is returned as is.
     */
    public int getMaxCp() {
        return orDefault(this.maxCp, 0);
    }

    public int getMinCp() {
        return orDefault(this.minCp, 0);
    }

    public boolean isMassStartSupported() {
        // only a course's first block takes the mass start (Course2.computeResult)
        Course2 cc = Course2.findByBlock(this);
        return cc != null && cc.indexOfBlock(this) == 0;
    }

    /**
     * Walks down at most maxMove steps and stops just above a type 2 control; a type 1 control
     * never moves. For types [1,0,0,2], index 1 with maxMove 5 returns 2. Null or short lists,
     * negative arguments and an index at or past the end return index.
     */
    public int findMoveDownTarget(int index, int maxMove) {
        if (controls == null || maxMove < 0 || controls.size() < 2 || index < 0) {
            return index;
        }
        int target = index;
        int lastIndex = controls.size() - 1;
        if (target < lastIndex) {
            if (controls.get(target).getType() != 1) {
                while (target < lastIndex && maxMove - 1 >= 0) {
                    maxMove--;
                    if (controls.get(target + 1).getType() == 2) {
                        return target;
                    }
                    target++;
                }
            }
            return target;
        }
        return target;
    }

    public boolean canMoveDown(int index) {
        return findMoveDownTarget(index, 1) != index;
    }

    public void moveControlDown(int index, int maxMove) {
        int target = findMoveDownTarget(index, maxMove);
        if (target == index) {
            return;
        }
        if (target - index == 1) {
            // Single steps swap in place: the inner set stores the moved control at index+1 and
            // returns the old neighbour, which the outer set puts at index.
            controls.set(index, controls.set(index + 1, controls.get(index)));
        } else {
            // After remove the later elements shift left, so add at target lands the control just
            // past the one that was at target: [A,B,C,D] moving 0 to 2 gives [B,C,A,D].
            Control control = controls.remove(index);
            controls.add(target, control);
        }
        saveAndRefresh();
    }

    /**
     * Mirrors findMoveDownTarget: a type 2 control never moves up and the walk stops just below a
     * type 1 control. For types [1,0,0,2], index 2 with maxMove 5 returns 1; index 0 or past the
     * end returns index.
     */
    public int findMoveUpTarget(int index, int maxMove) {
        if (controls == null || maxMove < 0 || controls.size() < 2 || index <= 0 || index > controls.size() - 1) {
            return index;
        }
        int target = index;
        if (controls.get(target).getType() != 2) {
            while (target > 0 && maxMove - 1 >= 0) {
                maxMove--;
                if (controls.get(target - 1).getType() == 1) {
                    break;
                }
                target--;
            }
        }
        return target;
    }

    public boolean canMoveUp(int index) {
        return findMoveUpTarget(index, 1) != index;
    }

    public void moveControlUp(int index, int maxMove) {
        int target = findMoveUpTarget(index, maxMove);
        if (target == index) {
            return;
        }
        if (target == index - 1) {
            controls.set(target, controls.set(index, controls.get(target)));
        } else {
            Control control = controls.remove(index);
            controls.add(target, control);
        }
        saveAndRefresh();
    }

    /**
     * Inserts count new controls numbered start, start+1 and so on from index, so index 1, start
     * 31, count 3 puts 31, 32, 33 at positions 1 to 3. Each type goes through Control's 0..3
     * clamp, and a count of 0 still saves.
     */
    public void addControlRange(int index, int start, int type, int count) {
        if (controls == null) {
            controls = new ArrayList();
        }
        for (int i = 0; i < count; i++) {
            controls.add(index + i, new Control(start + i, type));
        }
        saveAndRefresh();
    }

    public void removeControl(int index) {
        if (index < 0 || index >= controls.size()) {
            return;
        }
        controls.remove(index);
        saveAndRefresh();
    }

    public void clearControls() {
        if (controls != null) {
            controls.clear();
        }
        saveAndRefresh();
    }

    public void setType(CourseType value) {
        type = value;
        notifyCourseChanged();
    }

    public void setCaption(String value) {
        caption = value;
        notifyCourseChanged();
    }

    /**
     * Unlike the other setters, neither saves nor notifies.
     */
    public void setId(long value) {
        id = value;
    }

    /**
     * Input is minutes, stored as seconds: "5" gives 300, blank gives the marker, and unparsable
     * text falls back to 30 minutes (1800).
     */
    public void setGraceTime(String value) {
        graceTime = TextUtils.isEmpty(value) ? Integer.MIN_VALUE : parseIntOrDefault(value, 30) * 60;
        notifyCourseChanged();
    }

    public void setPointPerMin(String value) {
        pointPerMin = parseIntOrDefault(value, 1);
        notifyCourseChanged();
    }

    public void setMassStartTime(GregorianCalendar value) {
        massStartTime = value;
        notifyCourseChanged();
    }

    /**
     * Stays false whenever this is not the first block of its Course2, whatever value is passed.
     */
    public void setMassStartEnabled(boolean value) {
        this.massStartEnabled = isMassStartSupported() && value;
        notifyCourseChanged();
    }

    /**
     * Blank and unparsable text both end as the marker, which getMaxCpText shows blank and
     * applyRules treats as no cap.
     */
    public void setMaxCp(String value) {
        maxCp = parseIntOrDefault(value, Integer.MIN_VALUE);
        notifyCourseChanged();
    }

    public void setMaxTime(String value) {
        maxTime = TextUtils.isEmpty(value) ? Integer.MIN_VALUE : parseIntOrDefault(value, 60) * 60;
        notifyCourseChanged();
    }

    /**
     * Blank gives the marker, which is below 1, so applyRules skips the minimum check; unparsable
     * text gives 0.
     */
    public void setMinCp(String value) {
        minCp = parseIntOrDefault(value, 0);
        notifyCourseChanged();
    }

    /**
     * Saves only the control list, not the settings, and notifies no Observers.
     */
    public void saveAndRefresh() {
        ScanDatabase.getDao().saveCheckpoints(this);
        Course2 cc = Course2.findByBlock(this);
        if (cc != null) {
            cc.markChanged();
        }
    }

    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("caption", caption);
        values.put("type", type.ordinal());
        values.put("max_time", maxTime);
        values.put("grace_time", graceTime);
        values.put("point_per_min", pointPerMin);
        values.put("penalty_unit", penaltyUnit);
        values.put("min_cp", minCp);
        values.put("max_cp", maxCp);
        values.put("mass_start_enabled", massStartEnabled);
        values.put("mass_start_time", massStartTime == null ? null : massStartTime.getTimeInMillis());
        values.put("start_open_time", startOpenTime == null ? null : startOpenTime.getTimeInMillis());
        values.put("start_close_time", startCloseTime == null ? null : startCloseTime.getTimeInMillis());
        values.put("finish_close_time", finishCloseTime == null ? null : finishCloseTime.getTimeInMillis());
        if (id != null) {
            values.put("id", id);
        }
        return values;
    }

    public void addControl(Control c) {
        if (controls == null) {
            controls = new ArrayList();
        }
        controls.add(c);
    }

    /**
     * Only an OK result is judged, and the else-if chain applies just the first rule that fires:
     * too few checked controls (not for Direct), over maxTime (not for Rogaine), or more than
     * maxCp. Rogaine overtime is handled afterwards, so a result capped by maxCp stays OK and can
     * still be penalised.
     */
    void applyRules(Result result) {
        if (result.status == Result.Status.OK) {
            if (!(type == CourseType.Direct || minCp <= 0 || result.getCheckedCount() >= minCp)) {
                result.status = Result.Status.NECP;
            } else if (maxTime > 0 && result.getTimeMillis() > maxTime * 1000L && type != CourseType.Rogaine) {
                result.status = Result.Status.TIME_LIMIT;
            } else if (maxCp > 0 && maxCp < result.getCheckedCount()) {
                result.setCheckedCount(maxCp);
                int credited = 0;
                for (int i = 0; i < result.punches.size(); i++) {
                    PunchResult mp = result.punches.get(i);
                    // Only Ok and Manual control punches are credited; those past maxCp in punch
                    // order become Extra, so with maxCp 3 the fourth credited punch is the first Extra.
                    if (mp.type == 0 && (mp.status == PunchResult.PunchStatus.Ok || mp.status == PunchResult.PunchStatus.Manual)) {
                        credited++;
                        if (credited > maxCp) {
                            mp.status = PunchResult.PunchStatus.Extra;
                        }
                    }
                }
            }
        }
        if (type == CourseType.Rogaine && maxTime > 0) {
            // With maxTime 3600, graceTime 1800 and pointPerMin 2, a time of 3,661,000 ms gives
            // delta 61,000 ms, rounded up to 2 started minutes, so 4 points move from bonus to
            // penalty.
            long delta = result.getTimeMillis() - maxTime * 1000L;
            if (delta > 0 && result.status == Result.Status.OK) {
                // A blank grace time is Integer.MIN_VALUE, so any overtime at all becomes
                // TIME_LIMIT.
                if (delta > graceTime * 1000L) {
                    result.status = Result.Status.TIME_LIMIT;
                } else if (pointPerMin > 0) {
                    // points per started minute over the limit, capped by the points earned
                    int penalty = Math.max(0, Math.min(result.bonusPoints, (int) ((delta + 59000) / 1000 / 60) * pointPerMin));
                    result.penaltyPoints += penalty;
                    result.bonusPoints -= penalty;
                }
            }
        }
    }

    private static int orDefault(int value, int defaultValue) {
        return value == Integer.MIN_VALUE ? defaultValue : value;
    }

    /**
     * The test is on the raw value but the printed number may be derived, so maxTime 5400 prints
     * "90" while a blank maxTime prints "".
     */
    private static String formatOrBlank(int value, int number) {
        return value == Integer.MIN_VALUE ? "" : Integer.toString(number);
    }

    public Control getControl(int index) {
        return (controls == null || index < 0 || index >= controls.size()) ?
                null :
                controls.get(index);
    }

    /**
     * Control does not override equals, so this finds the same object, not an equal-looking
     * control.
     */
    public int indexOfControl(Control control) {
        return (controls == null || control == null) ? -1 : controls.indexOf(control);
    }

    public Long getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public String getMaxCpText() {
        return maxCp < 0 ? "" : formatOrBlank(maxCp, maxCp);
    }

    public String getMaxTimeText() {
        return formatOrBlank(maxTime, maxTime / 60);
    }

    public String getMinCpText() {
        return formatOrBlank(minCp, minCp);
    }

    public String getGraceTimeText() {
        return formatOrBlank(graceTime, graceTime / 60);
    }

    public String getPointPerMinText() {
        return formatOrBlank(pointPerMin, pointPerMin);
    }

    /**
     * The stored flag alone does not decide it: a block that is not first in its Course2 at call
     * time reports inactive even with the flag set.
     */
    public boolean isMassStartActive() {
        return isMassStartSupported() && massStartEnabled;
    }

    public Long getMassStartMillis() {
        return (isMassStartActive() && massStartTime != null) ? massStartTime.getTimeInMillis() : null;
    }

    /**
     * Blank when inactive, unset or at epoch 0. From API 26 it uses the short localized style with
     * whole seconds and the calendar's zone offset; older versions use a fixed day.month.year,
     * hours:minutes pattern.
     */
    public String getMassStartText() {
        if (!isMassStartActive() || massStartTime == null || massStartTime.getTimeInMillis() == 0) {
            return "";
        }
        if ((Build.VERSION.SDK_INT >= 26)) {
            return DateTimeFormatter
                    .ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT)
                    .format(LocalDateTime.ofEpochSecond(
                            massStartTime.getTimeInMillis() / 1000,
                            0,
                            ZoneOffset.ofTotalSeconds(massStartTime.get(Calendar.ZONE_OFFSET) / 1000)
                    ));
        }
        return String.format("%1$te.%1$tm.%1$tY, %1$tR", massStartTime);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor exactly. writeValue lets a null id pass, and a
     * null list is written empty, so the reader always gets a list back.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(id);
        parcel.writeString(caption);
        parcel.writeInt(type.ordinal());
        parcel.writeInt(maxTime);
        parcel.writeInt(graceTime);
        parcel.writeInt(pointPerMin);
        parcel.writeInt(penaltyUnit ? 1 : 0);
        parcel.writeInt(minCp);
        parcel.writeInt(maxCp);
        parcel.writeInt(massStartEnabled ? 1 : 0);
        RecordList.writeCalendar(parcel, massStartTime);
        RecordList.writeCalendar(parcel, startOpenTime);
        RecordList.writeCalendar(parcel, startCloseTime);
        RecordList.writeCalendar(parcel, finishCloseTime);
        parcel.writeTypedList(controls == null ? new ArrayList() : controls);
    }

    private Course(Parcel parcel) {
        id = (Long) parcel.readValue(Long.class.getClassLoader());
        caption = parcel.readString();
        type = typeFromCode(parcel.readInt());
        maxTime = parcel.readInt();
        graceTime = parcel.readInt();
        pointPerMin = parcel.readInt();
        penaltyUnit = parcel.readInt() == 1;
        minCp = parcel.readInt();
        maxCp = parcel.readInt();
        massStartEnabled = parcel.readInt() == 1;
        massStartTime = RecordList.readCalendar(parcel);
        startOpenTime = RecordList.readCalendar(parcel);
        startCloseTime = RecordList.readCalendar(parcel);
        finishCloseTime = RecordList.readCalendar(parcel);
        controls = parcel.createTypedArrayList(Control.CREATOR);
    }

    /**
     * Rebuilds a stored course from its column values with an empty control list; the type code
     * goes through typeFromCode.
     */
    Course(long id, String caption, int type, int maxTime, int graceTime, int pointPerMin, boolean penaltyUnit, int minCp, int maxCp,
           boolean massStartEnabled, GregorianCalendar massStartTime, GregorianCalendar startOpenTime, GregorianCalendar startCloseTime,
           GregorianCalendar finishCloseTime) {
        this.id = id;
        this.caption = caption;
        this.type = typeFromCode(type);
        this.maxTime = maxTime;
        this.graceTime = graceTime;
        this.pointPerMin = pointPerMin;
        this.penaltyUnit = penaltyUnit;
        this.minCp = minCp;
        this.maxCp = maxCp;
        this.massStartEnabled = massStartEnabled;
        this.massStartTime = massStartTime;
        this.startOpenTime = startOpenTime;
        this.startCloseTime = startCloseTime;
        this.finishCloseTime = finishCloseTime;
        this.controls = new ArrayList();
    }
}
