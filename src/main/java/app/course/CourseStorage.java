/*
 * Persists courses in three SQLite tables: distance for courses, blocks linked to their course by
 * dist and ordered by sort, and checkpoints linked to their block by block and ordered by sort.
 * Each operation first calls ensureOpen and quietly does nothing if the helper is closed. Saving a
 * course writes its row, then saveCourseTree rewrites its blocks, and optionally their
 * checkpoints, inside one transaction. loadCourses reads the three tables in turn and joins the
 * rows by id in memory. SchemaCreator builds the tables and then hands on to the next migration.
 */
package app.course;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.log.Logger;
import app.util.DbHelper;
import app.util.Migration;

public class CourseStorage {
	private final DbHelper helper;
	/**
	 * Cached handle, refreshed from the helper on every ensureOpen.
	 */
	private SQLiteDatabase db;

	CourseStorage(DbHelper helper) {
		this.helper = helper;
		this.db = helper.getDatabase();
	}

	/**
	 * Blocks not yet inserted have no id and are skipped, so the result may be shorter than the
	 * list.
	 */
	private ArrayList<String> idsOf(ArrayList<Course> blocks) {
		ArrayList<String> ids = new ArrayList<>(blocks.size());
		for (Course b : blocks) {
			Long id = b.getId();
			if (id != null) {
				ids.add(Long.toString(id));
			}
		}
		return ids;
	}

	/**
	 * A NULL column reads as defval instead of the cursor's own conversion.
	 */
	private int getIntOrDefault(Cursor c, int index, int defval) {
		return !c.isNull(index) ? c.getInt(index) : defval;
	}

	/**
	 * Deletes checkpoints of the course's known block ids, then every block row whose dist is the
	 * course id; nothing is deleted when the block list is null.
	 */
	private void deleteCourseRows(Course2 course) {
		if (!ensureOpen()) return;
		if (course.blocks != null) {
			ArrayList<String> ids = idsOf(course.blocks);
			this.db.delete("checkpoints", helper.inPlaceholders("block", ids.size()), ids.toArray(new String[0]));
			String did = Long.toString(course.getDbId());
			this.db.delete("blocks", "dist = ?", new String[]{did});
		}
	}

	private void deleteBlockCheckpoints(Course block) {
		if (!ensureOpen()) return;
		String bid = Long.toString(block.getId());
		this.db.delete("checkpoints", "block = ?", new String[]{bid});
	}

	/**
	 * Deletes stored blocks of this course whose ids are no longer in its list, and their
	 * checkpoints. The course id is put first to fill the "dist = ?" placeholder ahead of the id
	 * list, so the count is ids.size() - 1: course 7 with blocks 11 and 12 passes [7, 11, 12] and
	 * keeps both blocks.
	 */
	private void deleteCourseBlocks(Course2 course) {
		if (!ensureOpen()) return;
		if (course.blocks != null) {
			ArrayList<String> ids = idsOf(course.blocks);
			ids.add(0, Long.toString(course.getDbId()));
			String withIds = helper.inPlaceholders("block not", ids.size()-1);
			String catchBlocks = "block in (select id from blocks where dist = ?) and " + withIds;
			this.db.execSQL("delete from checkpoints where " + catchBlocks, ids.toArray(new String[0]));
			this.db.delete("blocks", "dist = ? and " + helper.inPlaceholders("id not", ids.size()-1), ids.toArray(new String[0]));
		}
	}

	/**
	 * False means the helper is closed, which callers treat as a quiet no-op; otherwise the handle
	 * is re-read so later statements use the helper's current database.
	 */
	private boolean ensureOpen() {
		if (!helper.isOpen()) return false;
		this.db = helper.getDatabase();
		return true;
	}

	/**
	 * Checkpoints go first, then the block row, both matched by the block id.
	 */
	public void deleteBlock(Course block) {
		if (!ensureOpen()) return;
		String bid = Long.toString(block.getId());
		String[] args = new String[]{bid};
		this.db.delete("checkpoints", "block = ?", args);
		this.db.delete("blocks", "id = ?", args);
	}

	/**
	 * Course references are cleared through ScanDatabase first, then checkpoints and blocks, and
	 * last the distance row.
	 */
	public void deleteCourse(Course2 course) {
		if (!ensureOpen()) return;
		ScanDatabase.clearRecordCourse(this.db, course.getDbId());
		deleteCourseRows(course);
		this.db.delete("distance", "id = ?", new String[]{Long.toString(course.getDbId())});
	}

	/**
	 * Same order as deleteCourse, with null meaning every course.
	 */
	public void deleteAll() {
		if (!ensureOpen()) return;
		ScanDatabase.clearRecordCourse(this.db, null);
		this.db.delete("checkpoints", null, null);
		this.db.delete("blocks", null, null);
		this.db.delete("distance", null, null);
	}

	/**
	 * Blocks come back in sort order within each course, and checkpoints in sort order within each
	 * block. Blocks of an unknown course and checkpoints of an unknown block are not attached.
	 * Courses come back in id order, the order they were made.
	 */
	Collection<Course2> loadCourses() {
		if (!ensureOpen()) return new ArrayList<>();
		// A handle that differs from the helper's or is closed is only logged; loading goes on.
		boolean single = this.helper.getDatabase() == this.db;
		if (!single || !this.db.isOpen()) {
			Logger.warning("storage db eq m_db: %b, m_db is open: %b", this.helper.getDatabase() == this.db, this.db.isOpen());
		}
		Cursor distances = this.db.query("distance", new String[]{
				"id"
				, "code"
				, "caption"
		}, null, null, null, null, "id asc");
		if (distances == null) {
			Logger.error("null cursor on loadCourses");
			return new ArrayList<>();
		}
		// LinkedHashMap keeps the id order of the query, so courses come back in creation order.
		HashMap<Long, Course2> courses = new LinkedHashMap<>();
		// On an empty cursor isAfterLast is already true, so the loop does not run.
		distances.moveToFirst();
		while (!distances.isAfterLast()) {
			Course2 course = new Course2(distances.getLong(0), distances.getString(1), distances.getString(2));
			courses.put(distances.getLong(0), course);
			distances.moveToNext();
		}
		distances.close();
		Cursor blocks = this.db.query("blocks", new String[]{
				"dist"
				, "id"
				, "caption"
				, "type"
				, "max_time"
				, "grace_time"
				, "point_per_min"
				, "penalty_unit"
				, "min_cp"
				, "max_cp"
				, "mass_start_enabled"
				, "mass_start_time"
				, "start_open_time"
				, "start_close_time"
				, "finish_close_time"
		}, null, null, null, null, "dist asc, sort asc");
		if (blocks == null) {
			Logger.error("null blocks cursor on loadCourses");
			return new ArrayList<>();
		}
		// Holds every block, also those of unknown courses, so their checkpoints are matched but
		// end up attached nowhere.
		HashMap<Long, Course> allBlocks = new HashMap<Long, Course>();
		blocks.moveToFirst();
		while (!blocks.isAfterLast()) {
			// Arguments follow the projection order; NULL numeric columns become 0.
			Course block = new Course(blocks.getLong(1)
					, blocks.getString(2)
					, blocks.getInt(3)
					, getIntOrDefault(blocks, 4, 0)
					, getIntOrDefault(blocks, 5, 0)
					, getIntOrDefault(blocks, 6, 0)
					, ScanDatabase.readFlag(blocks, 7)
					, getIntOrDefault(blocks, 8, 0)
					, getIntOrDefault(blocks, 9, 0)
					, ScanDatabase.readFlag(blocks, 10)
					, ScanDatabase.readCalendar(blocks, 11)
					, ScanDatabase.readCalendar(blocks, 12)
					, ScanDatabase.readCalendar(blocks, 13)
					, ScanDatabase.readCalendar(blocks, 14)
			);
			allBlocks.put(blocks.getLong(1), block);
			Course2 c = courses.get(blocks.getLong(0));
			if (c != null) {
				c.addBlock(block);
			}
			blocks.moveToNext();
		}
		blocks.close();
		Cursor controls = this.db.query("checkpoints", new String[]{
				"block"
				, "num"
				, "type"
				, "penalty"
				, "bonus"
				, "required"
				, "skip"
		}, null, null, null, null, "block asc, sort asc");
		if (controls == null) {
			Logger.error("null CP cursor on loadCourses");
			return new ArrayList<>();
		}
		controls.moveToFirst();
		while (!controls.isAfterLast()) {
			Course b = allBlocks.get(controls.getLong(0));
			if (b != null) {
				Control c = new Control(controls.getInt(1)
						, controls.getInt(2)
						, getIntOrDefault(controls, 3, 0)
						, getIntOrDefault(controls, 4, 0)
						, controls.getInt(5) == 1
						, controls.getInt(6) == 1
				);
				b.addControl(c);
			}
			controls.moveToNext();
		}
		controls.close();
		return courses.values();
	}

	/**
	 * The course needs a database id first, because dist is NOT NULL. sort is the block's current
	 * list index; a block with an id is updated, otherwise inserted and given the new row id.
	 */
	public void saveBlock(Course2 course, Course block) {
		if (!ensureOpen()) return;
		ContentValues row = block.toContentValues();
		Long courseId = course.getDbId();
		row.put("dist", courseId);
		int ix = course.indexOfBlock(block);
		row.put("sort", ix);
		Long bid = block.getId();
		if (bid != null) {
			this.db.update("blocks", row, "id = ? ", new String[]{Long.toString(bid)});
		} else {
			long newId = this.db.insertOrThrow("blocks", null, row);
			block.setId(newId);
		}
	}

	/**
	 * Replaces all checkpoint rows of the block: deletes them by block id, then inserts each
	 * control with its list position as sort. The block must already have an id.
	 */
	void saveCheckpoints(Course block) {
		if (!ensureOpen()) return;
		deleteBlockCheckpoints(block);
		if (block.controls != null) {
			for (Control control : block.controls) {
				saveCheckpoint(block, control);
			}
		}
	}

	void saveCheckpoint(Course block, Control control) {
		if (!ensureOpen()) return;
		ContentValues row = control.toContentValues();
		row.put("block", block.getId());
		int ix = block.indexOfControl(control);
		row.put("sort", ix);
		this.db.insertOrThrow("checkpoints", null, row);
	}

	/**
	 * Inserts when the course has no id and stores the generated one, otherwise updates; a
	 * duplicate code breaks the UNIQUE constraint and insertOrThrow throws, which addCourse
	 * catches. The tree is then rewritten with controls.
	 */
	public void saveCourse(Course2 course) {
		if (!ensureOpen()) return;
		ContentValues row = course.toContentValues();
		Long id = course.getDbId();
		if (id == null) {
			long rowId = this.db.insertOrThrow("distance", null, row);
			course.setDbId(rowId);
		} else {
			this.db.update("distance", row, "id = ? ", new String[]{Long.toString(id)});
		}
		saveCourseTree(course, true);
	}

	/**
	 * Within one transaction, stale blocks are removed first, then each current block is saved
	 * and, when storeControls is set, its checkpoints rewritten; block moves pass false since
	 * controls are unchanged.
	 */
	void saveCourseTree(Course2 course, boolean storeControls) {
		if (!ensureOpen()) return;
		this.db.beginTransaction();

		deleteCourseBlocks(course);
		if (course.blocks != null) {
			for (Course block : course.blocks) {
				saveBlock(course, block);
				if (storeControls) {
					saveCheckpoints(block);
				}
			}
		}

		this.db.setTransactionSuccessful();
		this.db.endTransaction();
	}

	/**
	 * Creates the three tables as schema version 3 and then calls migrateNext so later migrations
	 * run after it; distance.code is UNIQUE.
	 */
	public static class SchemaCreator extends Migration {
		@Override
		public int targetVersion() {
			return 3;
		}

		@Override
		public int migrate(SQLiteDatabase db) {
			String sqlCreateDist = "create table distance ("
					+ "id INTEGER PRIMARY KEY"
					+ ", code text NOT NULL UNIQUE"
					+ ", caption text NOT NULL"
					+ ")";
			db.execSQL(sqlCreateDist);

			String sqlCreateBlock = "create table blocks ("
					+ "id INTEGER PRIMARY KEY"
					+ ", caption text"
					+ ", dist int NOT NULL"
					+ ", sort int NOT NULL"
					+ ", type int NOT NULL"
					+ ", max_time int"
					+ ", grace_time int"
					+ ", point_per_min int"
					+ ", penalty_unit int"
					+ ", start_open_time integer"
					+ ", start_close_time integer"
					+ ", finish_close_time integer"
					+ ", min_cp integer default 0"
					+ ", FOREIGN KEY(dist) REFERENCES distance(id)"
					+ ")";
			db.execSQL(sqlCreateBlock);

			String sqlCreateCheckpoints = "create table checkpoints ("
					+ "num int NOT NULL"
					+ ", block int NOT NULL"
					+ ", sort int NOT NULL DEFAULT 0"
					+ ", type int NOT NULL DEFAULT 0"
					+ ", penalty int"
					+ ", bonus int"
					+ ", required int NOT NULL DEFAULT 0"
					+ ", skip int NOT NULL DEFAULT 0"
					+ ", FOREIGN KEY(block) REFERENCES blocks(id)"
					+ ")";

			db.execSQL(sqlCreateCheckpoints);

			this.migrateNext(db);
			return 0;
		}
	}
}
