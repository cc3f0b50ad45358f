/*
 * Holds one chip reading: raw bytes, the chip state that decodes them, the marks, a start time,
 * and an optional database id, course id, label and note. The result is built lazily by getReport
 * from the linked course, or from the marks alone when there is none, and is cached in report.
 * Changing the course id, or a notification from the observed course, clears that cache.
 * setCourseId moves observer registration from the old course to the new one. writeToParcel and
 * the private Parcel constructor must keep the same field order.
 */
package app.course;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

import app.chip.ChipState;
import app.chip.Mark;
import pelsavia.duino.DuinoChipState;
import app.sfr.chip.SfrChip;
import ru.jallatec.tit.sfrreader.course.CourseListActivity;

@SuppressWarnings({"WeakerAccess", "NullableProblems"})
public class ReadingSession implements Parcelable, Observer {
    public ChipState chipState;
    GregorianCalendar startTime;
    private final Mark[] marks;
    // Null unless set by the id constructor or read from a parcel whose presence byte is 1.
    Long stateId;
    String label = "";
    String note = "";
    byte[] rawData;
    // Cached result. Null means stale; the next getReport rebuilds it.
    Result report;
    public static final Creator<ReadingSession> CREATOR = new Creator<ReadingSession>() {
        @Override
        public ReadingSession createFromParcel(Parcel source) {
            return new ReadingSession(source);
        }

        @Override
        public ReadingSession[] newArray(int size) {
            return new ReadingSession[size];
        }
    };
    // Null means no course. hasCourseId and setCourseId treat two nulls as equal.
    Long courseId;

    public ReadingSession(long id, byte[] rawData, ChipState readerState, Mark[] values,
                          GregorianCalendar startTime, String label, Long courseId, String note) {
        // Delegates to the four-argument constructor, so the marks are attached to the chip state
        // before the id and text fields are set.
        this(rawData, readerState, values, startTime);
        stateId = id;
        this.courseId = courseId;
        setLabel(label);
        setNote(note);
    }

    public ReadingSession(byte[] rawData, ChipState chipState, Mark[] marks) {
        this.rawData = rawData;
        this.chipState = chipState;
        this.marks = marks;
        // The start time is the moment of construction.
        this.startTime = new GregorianCalendar();
    }

    public ReadingSession(byte[] rawData, ChipState chipState, Mark[] marks, GregorianCalendar startTime) {
        this.rawData = rawData;
        this.chipState = chipState;
        this.marks = marks;
        this.startTime = startTime;
        // chipState must be non-null here, or this call throws NullPointerException.
        chipState.attachMarks(marks);
    }

    private ReadingSession(Parcel parcel) {
        // Reads mirror writeToParcel: a presence byte, then the long only when that byte is 1.
        if (parcel.readByte() == 1) this.stateId = parcel.readLong();
        GregorianCalendar time = new GregorianCalendar();
        time.setTimeInMillis(parcel.readLong());
        this.startTime = time;
        this.label = parcel.readString();
        this.rawData = parcel.createByteArray();
        this.courseId = parcel.readByte() == 1 ? parcel.readLong() : null;
        // Only the two names known to createChipState yield a state, and attachMarks below needs
        // it non-null.
        this.chipState = createChipState(parcel.readString(), parcel.createByteArray());
        this.marks = parcel.createTypedArray(Mark.CREATOR);
        this.note = parcel.readString();
        this.chipState.attachMarks(this.marks);
    }

    // className is the system key written by ChipState.getName()
    static ChipState createChipState(String className, byte[] chipStateBytes) {
        // Any other name, including null, leaves the result null, because equals on the literal
        // returns false.
        ChipState chipState = null;
        if ("SfrChipState".equals(className)) {
            chipState = new SfrChip(chipStateBytes);
        } else if ("DuinoChipState".equals(className)) {
            chipState = new DuinoChipState(chipStateBytes);
        }
        return chipState;
    }

    public ReadingSession setCourseId(Long courseId) {
        // Returns early when both ids are null or equal, for example 5 and 5, so the cached report
        // and the observer registration are kept.
        if (this.courseId == null && courseId == null ||
                this.courseId != null && this.courseId.equals(courseId)) return this;
        report = null;
        Observable course = findCourse();
        // Stops observing the old course first, so its later changes no longer clear this report.
        if (course != null) course.deleteObserver(this);
        this.courseId = courseId;
        course = findCourse();
        // The new course's notifications reach update and invalidate the cache.
        if (course != null) course.addObserver(this);
        return this;
    }

    public ReadingSession setLabel(String label) {
        this.label = label;
        return this;
    }

    public String exportText() {
        // Builds four lines of semicolon-separated fields: the header with start millis, course
        // caption, checkpoint count and first block caption; the result with status, time and
        // checked count; the raw marks with the start mark first; and the filtered punches with
        // formatted times. With no course, the course fields are left empty.
        StringBuilder sb = new StringBuilder();
        sb.append(startTime.getTimeInMillis()).append(';');
        Course2 course = findCourse();
        sb.append("course").append(';');
        sb.append(course != null ? course.caption : "").append(';');
        sb.append("real cp").append(';');
        sb.append(course != null ? course.countCheckpoints() : "").append(';');
        String firstBlockCaption = "";
        // Guards the empty block list before fetching block 0.
        if (course != null && course.blocks.size() > 0) {
            Course block = course.getBlock(0);
            if (block != null) firstBlockCaption = block.caption;
        }
        sb.append(firstBlockCaption).append(';');
        Result result = getReport();
        sb.append("\n").append("res").append(';');
        sb.append(result.status).append(';');
        sb.append("time ms").append(';');
        sb.append(result.getTimeMillis()).append(';');
        sb.append("cp").append(';');
        sb.append(result.getCheckedCount()).append(';');
        sb.append("\n").append("marks").append(';');
        Mark start = chipState.getStartMark();
        if (start != null) sb.append("start").append(';').append(start.getTimeText()).append(';');
        for (Mark value : marks) sb.append(value.code).append(';').append(value.getTimeText()).append(';');
        sb.append("\n").append("filtered").append(';');
        // A new formatter is created on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (PunchResult point : getFilteredMarks())
            sb.append(point.code).append(';').append(sdf.format(point.time.getTimeInMillis())).append(';');
        return sb.toString();
    }

    // A session has data when it holds marks, or its chip reports marks or is active.
    public boolean hasData() {
        long num = marks == null ? 0 : marks.length;
        return num != 0 || chipState != null && (chipState.getMarkCount() != 0 || chipState.isActive());
    }

    // Compares raw bytes, chip number, start mark and marks in order. Label, note, course and start
    // time are ignored. Both rawData arrays must be non-null.
    public boolean sameContentAs(ReadingSession second) {
        if (second == null) return false;
        int bytes = rawData.length;
        if (bytes != second.rawData.length) return false;
        for (int i = 0; i < bytes; ++i)
            if (rawData[i] != second.rawData[i]) return false;
        // When both chip states are null, equal bytes are enough and the marks are not compared.
        if (chipState == null && second.chipState == null) return true;
        if ((chipState == null) != (second.chipState == null)) return false;
        if (getChipNumber() != second.getChipNumber()) return false;
        Mark mark = chipState.getStartMark();
        Mark mark2 = second.chipState.getStartMark();
        if ((mark == null) != (mark2 == null)) return false;
        if (mark != null && !mark.sameAs(mark2)) return false;
        if ((marks == null) != (second.marks == null)) return false;
        // Both mark arrays are null here, so the sessions match.
        if (marks == null) return true;
        int count = marks.length;
        if (count != second.marks.length) return false;
        for (int i = 0; i < count; ++i) if (!marks[i].sameAs(second.marks[i])) return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasCourseId(Long courseId) {
        // Null matches only null. For example, 7 matches when this.courseId equals 7.
        return courseId == null && this.courseId == null ||
                courseId != null && courseId.equals(this.courseId);
    }

    byte[] marksBytes() {
        return Mark.toBytes(marks);
    }

    public int getChipNumber() {
        // -1 stands for no chip state.
        return chipState != null ? chipState.getNumber() : -1;
    }

    public String getNote() {
        return note;
    }

    public Course2 findCourse() {
        return Course2.findByDbId(courseId);
    }

    public Long getCourseId() {
        return courseId;
    }

    public Result getReport() {
        // The first call looks up the course via findCourse; later calls reuse the cached result
        // until it is cleared.
        if (report == null) report = buildReport(findCourse());
        return report;
    }

    public Long getStateId() {
        return stateId;
    }

    public PunchResult[] getFilteredMarks() {
        // Taken from the cached report's punches, unlike getFilteredPoints, which filters through
        // the chip state directly.
        return getReport().punches.toArray(new PunchResult[0]);
    }

    public String getLabel() {
        return label;
    }

    public int getCompletedCount() {
        return getReport().getCheckedCount();
    }

    // filterMarks is skipped when there is no chip state, and null goes to PunchResult.fromArray.
    public PunchResult[] getFilteredPoints() {
        return PunchResult.fromArray(chipState == null ? null : chipState.filterMarks(marks));
    }

    public byte[] getRawData() {
        return rawData;
    }

    public Result.Status getResult() {
        return getReport().status;
    }

    public int getBonusPoints() {
        return getReport().getBonusPoints();
    }

    public int getPenaltyPoints() {
        return getReport().getPenaltyPoints();
    }

    public long getElapsedTime() {
        return getReport().getTimeMillis();
    }

    public Mark[] getMarkArray() {
        // Converts the marks through the chip state. Without one it returns null, and buildReport
        // passes that on.
        return chipState == null ? null : chipState.toRecords(marks);
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Any notification clears the cache. A non-null argument also detaches the session: it
        // stops observing and drops courseId, so the next report is built without a course.
        report = null;
        if (arg != null) {
            observable.deleteObserver(this);
            courseId = null;
        }
    }

    public boolean isChipStateActive() {
        return chipState != null && chipState.isActive();
    }

    public Result buildReport(Course2 course) {
        Mark[] array = getMarkArray();
        // With a course, the result is computed against the maximum length from
        // CourseListActivity; otherwise it is built from the records alone.
        return course != null ? course.computeResult(array, CourseListActivity.maxCourseLength())
                : Result.fromRecords(array);
    }

    public ReadingSession setNote(String note) {
        this.note = note;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order.
        dest.writeByte(stateId != null ? (byte) 1 : (byte) 0);
        if (stateId != null) dest.writeLong(stateId);
        dest.writeLong(startTime.getTimeInMillis());
        dest.writeString(label);
        dest.writeByteArray(rawData);
        dest.writeByte(courseId != null ? (byte) 1 : (byte) 0);
        if (courseId != null) dest.writeLong(courseId);
        // The name is the key that createChipState matches. chipState must be non-null here.
        dest.writeString(chipState.getName());
        dest.writeByteArray(chipState.toBytes());
        dest.writeTypedArray(marks, 0);
        dest.writeString(note);
    }

    void refreshReport() {
        // Rebuilds at once, unlike getReport, which rebuilds only when the cache is null.
        report = buildReport(findCourse());
    }
}
