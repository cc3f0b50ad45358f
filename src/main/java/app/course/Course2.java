/*
 * Keeps a process-wide, ordered list of courses, each an ordered list of blocks, and writes every
 * change through to the storage object returned by ScanDatabase.getDao(). The shared list and the
 * id map are filled by loadAll from the database, by restoreFromBundle from saved state, or by
 * importFile, which parses an XML or plain-text course file and adds each course under a fresh
 * numeric code. Edits to captions and blocks are saved at once and reported to Observable
 * listeners, with TRUE as the argument for untracked changes such as removals. computeResult
 * matches chip marks block by block and merges the partial results into one.
 */
package app.course;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Observable;

import org.xmlpull.v1.XmlPullParserException;

import app.chip.Mark;
import app.log.Logger;
import ocad.io.Source;
import ru.jallatec.tit.sfrreader.BasePermActivity;
import ru.jallatec.tit.sfrreader.R;

public class Course2 extends Observable implements Parcelable {
	/**
	 * Shared list of all courses; its order is what getOrder and getByIndex report, and the search
	 * for a free code starts at its size.
	 */
	public static final ArrayList<Course2> courses = new ArrayList<Course2>();
	/**
	 * Index from database id to course, kept in step with the list by setCourses, addCourse,
	 * removeCourse and clearAll.
	 */
	private static final HashMap<Long, Course2> coursesByDbId = new HashMap<Long, Course2>();

	/**
	 * Set once restoreFromBundle has acted on a bundle holding course data, so later restores in
	 * the same process do nothing.
	 */
	private static boolean loaded = false;

	public ArrayList<Course> blocks = new ArrayList<Course>();

	String code;
	public String caption;
	/**
	 * Null until the course row is first inserted; saveCourse then stores the generated row id
	 * through setDbId.
	 */
	private Long dbId;

	/**
	 * Used when reading stored rows: code and id come from the database, so no free code is
	 * searched for.
	 */
	Course2(long dbId, String code, String caption) {
		this.dbId = dbId;
		this.code = code;
		this.caption = caption;
	}

	/**
	 * With three courses whose codes are "0", "1" and "3", the new course gets "4".
	 */
	public Course2(String caption) {
		this.caption = caption;
		this.code = nextFreeCode();
	}

	/**
	 * An empty result leaves the current list as it was instead of clearing it.
	 */
	public static void loadAll() {
		Collection<Course2> items = ScanDatabase.getDao().loadCourses();
		if (!items.isEmpty()) {
			Course2.setCourses(items);
		}
	}

	/**
	 * Replaces both the list and the map; if two items share an id, the later one wins in the map.
	 */
	private static void setCourses(Collection<Course2> items) {
		Course2.courses.clear();
		Course2.courses.addAll(items);
		Course2.coursesByDbId.clear();
		for (Course2 item: items) {
			coursesByDbId.put(item.getDbId(), item);
		}
	}

	public static void notifyAllChanged(boolean untracked) {
		for (Course2 c : Course2.courses) {
			c.notifyChanged(untracked);
		}
	}

	/**
	 * Builds one comma-separated entry per course: the total control count over its blocks, plus "
	 * in N" with the block count when that total is above zero, e.g. "12 in 2, 0".
	 */
	public static String describeAll() {
		StringBuilder sb = new StringBuilder(Course2.courses.size() * 5);
		boolean sep = false;
		for (Course2 c : Course2.courses) {
			int controls = 0;
			if (c.blocks != null) {
				for (Course b : c.blocks) {
					if (b.controls != null) {
						controls += b.controls.size();
					}
				}
			}
			if (sep) {
				sb.append(", ");
			} else {
				sep = true;
			}
			sb.append(controls);
			if (controls > 0) {
				sb.append(String.format(" in %d", c.blocks.size()));
			}
		}
		return sb.toString();
	}

	public static int count() {
		return Course2.courses != null ? Course2.courses.size() : 0;
	}

	/**
	 * Above 100 courses only a reload flag is stored, and restoreFromBundle then reads from the
	 * database instead; otherwise a copy of the list is parceled.
	 */
	public static void saveToBundle(Bundle bundle) {
		if (Course2.count() > 100) {
			bundle.putBoolean("SFR_Course_Parcel_Reload", true);
		} else {
			bundle.putParcelableArrayList("SFR_Course_Parcel", new ArrayList<Course2>(Course2.courses));
		}
	}

	/**
	 * The course is listed before saving so the failure log can show the expected list; if saving
	 * throws, it is removed again and the exception rethrown, leaving the id map untouched.
	 */
	public static void addCourse(Course2 course) {
		if (course == null) return;

		StringBuilder log = new StringBuilder(Course2.courses.size() * 70);
		Course2.courses.add(course);
		try {
			ScanDatabase.getDao().saveCourse(course);
		} catch (Exception ex) {
			log.append("had:\n");
			for (Course2 item : ScanDatabase.getDao().loadCourses()) {
				log.append(String.format("dbId: %d, %s code: '%s'\n", item.getDbId(), item.caption, item.code));
			}
			log.append("\nexpected:\n");
			for (Course2 item : Course2.courses) {
				log.append(String.format("dbId: %d, %s code: '%s'\n", item.getDbId(), item.caption, item.code));
			}
			Logger.exception(ex, "duplicate code? %s\n%s", course.code, log.toString());
			Course2.courses.remove(course);
			throw ex;
		}
		// Mapped only after saveCourse succeeds, because that insert assigns the id.
		Course2.coursesByDbId.put(course.getDbId(), course);
		course.markChanged();
	}

	public static void clearAll() {
		// A copy is kept so each removed course can still notify its observers after the list and
		// the database are cleared.
		ArrayList<Course2> toRemove = new ArrayList<Course2>(Course2.courses);
		Course2.courses.clear();
		Course2.coursesByDbId.clear();
		ScanDatabase.getDao().deleteAll();
		for (Course2 course : toRemove) {
			course.notifyChanged(true);
		}
		toRemove.clear();
	}

	public static void removeCourse(Course2 course) {
		if (course == null) {
			return;
		}
		Course2.courses.remove(course);
		Course2.coursesByDbId.remove(course.getDbId());
		ScanDatabase.getDao().deleteCourse(course);
		course.notifyChanged(true);
	}

	/**
	 * Names ending ".ocd" are refused; MIME "text/xml" goes to the XML parser; other text types go
	 * to the OCAD text parser only when the MIME is text/plain, the name ends ".txt" or has no
	 * dot. Anything else leaves items null and raises the unknown-file error, e.g. "a.csv" typed
	 * text/csv.
	 */
	public static void importFile(Context context, Source source) throws CourseParseException, IOException, XmlPullParserException {
		String mime = source.getMimeType();
		String lowerName = source.getName().toLowerCase();
		ArrayList<Course2> items= null;
		if (lowerName.endsWith(".ocd")) {
			throw new CourseParseException(context.getString(R.string.ocd_unsupported));
		}
		if ("text/xml".equals(mime)) {
			items = Course2.parseXml(context, source);
		} else if (mime != null && mime.startsWith("text/")) {
			if ("text/plain".equals(mime) || lowerName.endsWith(".txt") || !lowerName.contains(".")) {
				items = parseOcad(context, source);
			}
		}

		if (items == null) {
			throw new CourseParseException(context.getString(R.string.unknown_course_file, source.getName()));
		}

		long start = System.currentTimeMillis();
		for (Course2 c: items) {
			// Reassigned just before each add, so each code is checked against the courses already
			// added earlier in this loop.
			c.code = c.nextFreeCode();
			Course2.addCourse(c);
		}
		BasePermActivity.logIfSlow(start, 1000L, String.format("added %d ocad courses", items.size()));
		Logger.flush(false, context);
	}

	/**
	 * Returns true only when the reload flag was set and the courses came from the database.
	 */
	public static boolean restoreFromBundle(Bundle savedInstanceState) {
		boolean reloaded = false;
		if (savedInstanceState != null && !Course2.loaded && (savedInstanceState.containsKey("SFR_Course_Parcel") || savedInstanceState.containsKey("SFR_Course_Parcel_Reload"))) {
			Course2.courses.clear();
			reloaded = savedInstanceState.getBoolean("SFR_Course_Parcel_Reload", false);
			if (reloaded) {
				Course2.loadAll();
			} else {
				ArrayList<Course2> loadedList = savedInstanceState.getParcelableArrayList("SFR_Course_Parcel");
				if ((loadedList != null)) {
					setCourses(loadedList);
				}
			}
			// Set even when the parceled list was missing, so no second attempt is made.
			Course2.loaded = true;
		}
		return reloaded;
	}

	private static ArrayList<Course2> parseXml(Context context, Source source) throws IOException, XmlPullParserException {
		long start = System.currentTimeMillis();
		CourseXmlParser xmlParser = new CourseXmlParser(context);
		ArrayList<Course2> items;
		try {
			items = xmlParser.readCourses(source);
		} catch (XmlPullParserException ex) {
			// The logged size is the length in kilobytes rounded to the nearest: 1536 bytes gives
			// (1536 + 512) / 1024 = 2; an unknown length logs 0.
			Logger.exception(ex, "at line %d, col %d of %s (%d)Kb", ex.getLineNumber(), ex.getColumnNumber(), source.getName(), (source.getLength() == null ? 0L : source.getLength() + 512L) / 1024L);
			throw ex;
		}

		// A null or empty parse result is reported as a no-data IOException.
		if (items == null || items.size() <= 0) {
			throw new IOException(context.getString(R.string.parse_file_error_no_data));
		}
		BasePermActivity.logIfSlow(start, 500L, String.format("loaded %d iofXml courses", items.size()));
		Logger.info("loaded courses: %d", items.size());
		return items;
	}

	private static ArrayList<Course2> parseOcad(Context context, Source source) throws CourseParseException {
		long start = System.currentTimeMillis();
		OcadCourseParser parser = new OcadCourseParser(context);
		ArrayList<Course2> items;
		try {
			items = parser.parseStream(source);

		} catch (CourseParseException ex) {
			Logger.exception(ex, "at line %d of %s (%d)Kb\n%s", ex.position, source.getName(), (source.getLength() == null ? 0L : source.getLength() + 512L) / 1024L, ex.line);
			throw ex;
		}

		// A null or empty parse result is reported as a no-data CourseParseException.
		if (items == null || items.size() <= 0) {
			throw new CourseParseException(context.getString(R.string.parse_file_error_no_data));
		}
		BasePermActivity.logIfSlow(start, 500L, String.format("loaded %d ocad courses", items.size()));
		Logger.info("loaded courses: %d%s", items.size(), parser.isOcad() ? " from ocad classes" : " from ocad courses");
		return items;
	}

	public static Course2 getByIndex(int ix) {
		if (Course2.courses != null && ix >= 0 && ix < Course2.courses.size()) {
			return Course2.courses.get(ix);
		}
		return null;
	}

	/**
	 * All codes are checked before any caption, so a caption equal to another course's code never
	 * hides that course.
	 */
	public static Course2 findByCode(String code) {
		if (code == null) return null;
		for (Course2 c : Course2.courses) {
			if (code.equals(c.getCode())) {
				return c;
			}
		}
		for (Course2 c : Course2.courses) {
			if (code.equals(c.caption)) {
				return c;
			}
		}
		return null;
	}

	public static Course2 findByDbId(Long dbId) {
		return Course2.coursesByDbId.get(dbId);
	}

	/**
	 * Matching goes through indexOfBlock, so it follows Course's equals.
	 */
	public static Course2 findByBlock(Course block) {
		for (Course2 c : Course2.courses) {
			if (c.indexOfBlock(block) >= 0) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Counts up from the list size until isCodeFree accepts the string, so the result is never
	 * below the current course count.
	 */
	private String nextFreeCode() {
		int nextCode = Course2.courses.size();
		String sCode;
		for (;true;) {
			sCode = Integer.toString(nextCode);
			if (this.isCodeFree(sCode)) {
				break;
			}
			nextCode++;
		}
		return sCode;
	}

	public static boolean hasCourses() {
		return Course2.courses != null && Course2.courses.size() > 0;
	}

	/**
	 * Decided by the first block's type only; defval is returned when the course is null or has no
	 * blocks.
	 */
	public static boolean isRogaine(Course2 course, boolean defval) {
		if (course != null) {
			Course block = course.getBlock(0);
			if (block != null) {
				return block.type == Course.CourseType.Rogaine;
			}
		}
		return defval;
	}

	/**
	 * Each listed course must have a non-null code here, since its code is the receiver of equals.
	 */
	private boolean isCodeFree(String code) {
		if (Course2.courses != null) {
			for (Course2 i : courses) {
				if (i.code.equals(code)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Pairs with writeToParcel; the private constructor reads id, code, caption and blocks in the
	 * order they were written.
	 */
	public static final Creator<Course2> CREATOR = new Creator<Course2>() {
		@Override
		public Course2 createFromParcel(Parcel source) {
			return new Course2(source);
		}

		@Override
		public Course2[] newArray(int size) {
			return new Course2[size];
		}
	};

	/**
	 * The last index and out-of-range ones are ignored; the tree is rewritten without controls so
	 * the stored sort values follow the new list order.
	 */
	public void moveBlockDown(int ix) {
		if (this.blocks == null || ix < 0 || ix >= this.blocks.size() - 1) return;
		Course block = this.blocks.remove(ix);
		this.blocks.add(ix + 1, block);
		ScanDatabase.getDao().saveCourseTree(this, false);
	}

	/**
	 * Index 0 and out-of-range ones are ignored; storage is updated as in moveBlockDown.
	 */
	public void moveBlockUp(int ix) {
		if (this.blocks == null || ix <= 0 || ix >= this.blocks.size()) return;
		Course block = this.blocks.remove(ix);
		this.blocks.add(ix - 1, block);
		ScanDatabase.getDao().saveCourseTree(this, false);
	}

	public void markChanged() {
		notifyChanged(false);
	}

	public void notifyChanged(boolean untracked) {
		setChanged();
		// Observers receive TRUE for untracked changes and null otherwise.
		notifyObservers(untracked ? Boolean.TRUE : null);
	}

	/**
	 * Only the first block gets a mass-start mark, and only the last is matched with the final
	 * flag set. startWithCheck drops by each block's scored controls, never below 0, unless it is
	 * negative or Integer.MAX_VALUE: 5 with blocks of 3 and 4 controls is passed as 5, then 2.
	 */
	public Result computeResult(Mark[] records, int startWithCheck) {
		Result result = new Result();

		RunnerMatcher matcher = new RunnerMatcher(records);

		int blocksCount = this.blocks != null ? this.blocks.size() : 0;
		if (blocksCount == 0) {
			// No blocks gives an empty result with status OK.
			return result;
		}
		for (int bix = 0; bix < blocksCount; ++bix) {
			Course block = this.blocks.get(bix);
			Long massStartEpoch = bix == 0 ? block.getMassStartMillis() : null;  // only first block
			Mark massStartPunch = massStartEpoch != null ? new Mark(0, massStartEpoch, 5) : null;
			Result blockResult = matcher.match(block, bix == blocksCount - 1, startWithCheck, null, massStartPunch);
			// merge sums time and points and keeps the first status that is not OK.
			result.merge(blockResult);
			if (startWithCheck < 0 || startWithCheck == Integer.MAX_VALUE) continue;
			startWithCheck = Math.max(0, startWithCheck - block.countScoredControls());
		}
		return result;
	}

	/**
	 * Observers are notified before the row is saved.
	 */
	public void setCaption(String caption) {
		this.caption = caption;
		this.markChanged();
		ScanDatabase.getDao().saveCourse(this);
	}

	public void setDbId(long dbId) {
		this.dbId = dbId;
	}

	/**
	 * A null code or caption is stored as an empty string; the id is put only once assigned, so a
	 * first insert lets the database choose it.
	 */
	ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("code", this.code != null ? this.code : "");
		values.put("caption", this.caption != null ? this.caption : "");
		Long id = this.getDbId();
		if (id != null) {
			values.put("id", id);
		}
		return values;
	}

	/**
	 * Touches neither storage nor observers; loadCourses uses it to rebuild courses from rows.
	 */
	public void addBlock(Course block) {
		if (this.blocks == null) {
			this.blocks = new ArrayList<Course>();
		}
		this.blocks.add(block);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Observers are notified before removal; storage then deletes the block's row and its
	 * checkpoint rows.
	 */
	public void removeBlock(int index) {
		if (this.blocks == null || index < 0 || index >= this.blocks.size()) return;
		this.markChanged();
		Course block = this.blocks.remove(index);
		ScanDatabase.getDao().deleteBlock(block);
	}

	public Course getBlock(int index) {
		if (this.blocks == null || index < 0 || index >= this.blocks.size()) return null;
		return this.blocks.get(index);
	}

	public int indexOfBlock(Course block) {
		return this.blocks != null && block != null ? this.blocks.indexOf(block) : -1;
	}

	public String getCaption() {
		return caption;
	}

	public String getCode() {
		return code;
	}

	public Long getDbId() {
		return dbId;
	}

	/** The course's position in the course list. */
	public int getOrder() {
		// Gives -1 when this course is not in the shared list.
		return courses.indexOf(this);
	}

	public int countCheckpoints() {
		int res = 0;
		if (this.blocks != null) {
			for (Course block : this.blocks) {
				res += block.countScoredControls();
			}
		}
		return res;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.dbId);
		dest.writeString(this.code);
		dest.writeString(this.caption);
		// A null block list is written as empty, so the reading constructor always finds a list.
		dest.writeTypedList(this.blocks != null ? this.blocks : new ArrayList<Course>());
	}

	private Course2(Parcel src) {
		this.dbId = src.readLong();
		this.code = src.readString();
		this.caption = src.readString();
		this.blocks = src.createTypedArrayList(Course.CREATOR);
	}

	/**
	 * The new Choice block goes at insertPos, or at the end when insertPos is outside 0..size.
	 * Inserting at 1 of three blocks shifts the old blocks 1 and 2 to 2 and 3, which the final
	 * tree rewrite stores as their new sort values.
	 */
	public Course createBlock(String caption, int insertPos) {
		Course block = new Course();
		block.caption = caption;
		block.type = Course.CourseType.Choice;

		if (this.blocks == null) {
			this.blocks = new ArrayList<>();
		}
		if (insertPos < 0 || insertPos > this.blocks.size()) {
			insertPos = this.blocks.size();
		}
		this.blocks.add(insertPos, block);

		CourseStorage storage = ScanDatabase.getDao();
		// saveBlock runs first so the block has an id before its checkpoints are written and
		// before saveCourseTree checks which blocks to keep.
		storage.saveBlock(this, block);
		storage.saveCheckpoints(block);
		storage.saveCourseTree(this, false);

		this.markChanged();
		return block;
	}
}
