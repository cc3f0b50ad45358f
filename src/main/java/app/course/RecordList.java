package app.course;

import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;

import app.log.Logger;

import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.ReportFormatter;

public abstract class RecordList {
	public static final ArrayList<ReadingSession> records = new ArrayList<>();

	public static int indexOf(ReadingSession rec) {
		int i = -1;
		for (ReadingSession ss : records) {
			i++;
			// Matches by sameContentAs, not by object equality, and returns the first match.
			if (ss.sameContentAs(rec)) return i;
		}
		return -1;
	}

	public static void refreshAll() {
		final long t = System.currentTimeMillis();
		for (ReadingSession rec : records) rec.refreshReport();
		final long t2 = System.currentTimeMillis();
		Logger.debug("rate stat %d ms for %d recs", t2 - t, records.size());
	}

	static GregorianCalendar readCalendar(Parcel in) {
		// Any flag other than 1 means no calendar was written, and no long follows.
		if (in.readInt() != 1) return null;
		final GregorianCalendar c = new GregorianCalendar();
		c.setTimeInMillis(in.readLong());
		return c;
	}

	public static boolean remove(ReadingSession rec) {
		if (rec == null) return false;
		// Observer removal and the database delete happen only when the record was actually in the
		// list.
		if (records.remove(rec)) {
			setObserving(rec, false); // stop observing the removed record
			ScanDatabase.getInstance().deleteRecord(rec);
			return true;
		}
		return false;
	}

	/**
	 * Assigns ranks to the results of a course
	 * @param courseDbId DB ID of the course to be ranked
	 * @param assumeRogaine whether the results are ranked as a rogaine course
	 */
	public static void assignRanks(Long courseDbId, boolean assumeRogaine) {
		// Rogaine courses are ranked with comparator 4 (status, bonus points, elapsed seconds,
		// start time). Other courses use comparator 6 (status, penalty points, elapsed seconds,
		// start time). The sort below reverses it, and the first element after sorting gets rank
		// 1.
		final int order = assumeRogaine ? 4 : 6;
		ArrayList<ReadingSession> subset = new ArrayList<>(records.size());
		for (ReadingSession t : records) {
			if (t.hasCourseId(courseDbId)) subset.add(t);
		}
		Collections.sort(subset, Collections.reverseOrder(comparatorFor(order))); // compare records in this subset only
		int total = subset.size(), rank = 0;
		for (ReadingSession s : subset) {
			// Every record in the subset gets competitorCount set to the subset size and rank set
			// to its 1-based rank. For example, three records get competitorCount 3, 3, 3 and rank
			// 1, 2, 3.
			Result report = s.getReport(); // make sure all records in this subset will have "total number of competitors" and "current rank of its course" properties set
			report.competitorCount = total;
			report.rank = ++rank;
		}
	}

	public static void sort(int order, boolean reverse) {
		final Comparator<ReadingSession> c = comparatorFor(order);
		Collections.sort(records, reverse ? Collections.reverseOrder(c) : c);
	}
	
	/**
	 * 
	 * @param limit result count limit; use a negative number for unlimited
	 */
	public static String exportAll(ReportFormatter formatter, boolean wantGPS, boolean oneLine, int limit, String title, String subtitle, String date) {
		int cnt = 0;
		// The capacity estimate is about 1000 chars per record plus one header line. For example,
		// limit 5 gives 6 * 1000 = 6000; a limit of 0 or below sizes for the whole list.
		int buffSiz = (limit <= 0 ? records.size() : limit) + 1; // for header line
		StringBuilder sb = new StringBuilder(buffSiz * 1000);
		// With a subtitle, the title goes on top together with the subtitle and date. Without one,
		// the title is appended at the end instead.
		if (!TextUtils.isEmpty(subtitle)) sb.append(title).append("\n\n").append(subtitle).append(' ').append(date).append("\n\n");
		sb.append(ReportFormatter.getCsvHeader()).append("\n");
		for (ReadingSession rec : records) {
			sb.append(formatter.exportCsv(rec, wantGPS, oneLine));
			if (limit < 0) continue;
			// The limit is checked after appending, so a limit of 0 still exports the first
			// record.
			if (++cnt >= limit) break;
		}
		if (TextUtils.isEmpty(subtitle)) sb.append("\n\n").append(title); // append title if there was no timestamp above
		return sb.toString();
	}

	/**
	 * Exports all results to (intermediate) HTML
	 * @param limit max. number of records to export (set to -1 to export all)
	 */
	public static String exportHtml(ReportFormatter formatter, boolean assumeRogaine, int limit, String subtitle, boolean p3d) {
		int cnt;
		// group records by course id; the key order is set below from the course list
		HashMap<Long, ArrayList<ReadingSession>> refs = new HashMap<>();
		cnt = 0;
		for (ReadingSession r : records) {
			if (!refs.containsKey(r.courseId)) refs.put(r.courseId, new ArrayList<ReadingSession>());
			refs.get(r.courseId).add(r);
			// The same limit rule as the CSV export applies, so the limit counts records across
			// all courses, not per course.
			if (limit < 0) continue;
			if (++cnt >= limit) break;
		}
		StringBuilder sb = new StringBuilder(((limit <= 0 ? records.size() : limit) + 1) * 1000);
		sb.append(String.format("<html lang=\"%1$s\">", formatter.getString(R.string.HTML_CONTENT_LANGUAGE))).append(
				"<head>\n<meta charset=\"utf-8\"/>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
						"<title>SFR Reader results</title>\n" +
						("<style>body { font-family: Helvetica, Calibri, \"Lucida console\", sans-serif; }\n" +
								"p.err { margin-top: 2em; padding: 1em; max-width: 870px; max-width: calc(900px - 2em); background-color: #fdd; color: #b11; border-radius: 0.6ex; } \n" +
								"table.sfr_res { border-collapse: separate; border-spacing: 0px; width: 100%; max-width: 900px; margin-top: 3em; page-break-inside: avoid; border-bottom: 3px solid #ddd; border-bottom-left-radius: 3px; border-bottom-right-radius: 3px;}\n" +
								"table.sfr_res td, table.sfr_res th { padding: 0.6ex 0.5em; background-color: transparent; border-top: 1px; border-color: #ddd; border-top-style: solid; text-align: right; vertical-align: top;}\n" +
								"table.sfr_res td { cursor: pointer; } \n" +
								"table.sfr_res td.name { text-decoration: underline; } \n" +
								"table.sfr_res td.lft, table.sfr_res th.lft { text-align: left; }\n" +
								"table.sfr_res tr:nth-child(2n+1) > th, table.sfr_res tr:nth-child(2n+1) > td { background-color: #f9f9f9 }\n" +
								"table.sfr_res thead th {font-size: large; border-top-width: 3px; padding-top: 1ex; padding-bottom: 0.8ex; }\n" +
								"table.sfr_res thead th:first-child {font-size: large; border-top-width: 3px; border-left: 3px solid #ddd; border-top-left-radius: 7px; text-align: left;} \n" +
								"table.sfr_res thead th:last-child {font-size: large; border-top-width: 3px; border-right: 3px solid #ddd; border-top-right-radius: 7px;} \n" +
								"table.sfr_res td:first-child {border-left: 3px solid #ddd; } \n" +
								"table.sfr_res td:last-child {border-right: 3px solid #ddd; } \n" +
								"table.sfr_res .split { display: none; text-decoration: none; }\n" +
								"table.sfr_res tr.expanded .split { display: block; }\n" +
								"table.sfr_res .split pre { display: inline-block; margin-top: 1ex; box-sizing: border-box; width: 100%; } \n") +
				"</style>\n</head><body>\n");
		if (!TextUtils.isEmpty(subtitle)) {
			sb.append("<p class=\"err\">").append(ReportFormatter.htmlEscape(subtitle)).append("<br/>").append(String.format(formatter.getString(p3d ? R.string.ERR_INVALID_CRS_FRM_TO_P3D : R.string.ERR_INVALID_CRS_FRM_TO), formatter.getString(R.string.ALL_CONTACT_EMAIL))).append("</p>\n");
		}
		// export to (sub)tables, 1 per course; every table has head with course name and rows for results
		// the keys follow the order of the course list, records without a course come first
		final ArrayList<Long> keysSorted = new ArrayList<>();
		// HashMap accepts a null key; records with no course id are grouped under it and listed
		// first.
		if (refs.containsKey(null)) keysSorted.add(null);
		// Groups whose course id is not in Course2.courses get no table.
		for (Course2 c : Course2.courses) if (refs.containsKey(c.getDbId())) keysSorted.add(c.getDbId());
		for (Long courseId : keysSorted) {
			final ArrayList<ReadingSession> courseRecords = refs.get(courseId);
			// Relies on the stored ranks, so ranks must be assigned beforehand for
			// this order to be meaningful.
			Collections.sort(courseRecords, (ReadingSession me, ReadingSession other) -> me.getReport().rank - other.getReport().rank); // sort records in this course by their rank
			Course2 course = Course2.findByDbId(courseId);
			boolean rogaine = Course2.isRogaine(course, assumeRogaine);
			sb.append("<table class=\"sfr_res\">");
			sb.append("<colgroup><col style=\"width: 3em;\"/><col/><col style=\"width: 9em;\"/>");
			sb.append("<col style=\"width: 3em;\"/><col style=\"width: 9em;\"/><col style=\"width: 4em;\"/></colgroup>");
			// Rogaine courses and records without a course leave the checkpoint count and time
			// headers blank.
			String checkpointCount = course == null || rogaine ? "" : String.valueOf(course.countCheckpoints());
			String time = course == null || rogaine ? "" : ReportFormatter.htmlEscape(formatter.getString(R.string.TBL_COL_TIME));
			sb.append(String.format("<thead><th colspan=\"3\" class=\"lft\">%s</th><th>%s</th><th class=\"lft\">%s</th><th>%s</th></thead>\n",
					ReportFormatter.htmlEscape(formatter.getTitleOrDefault(course)),
					checkpointCount,
					time,
					formatter.getString(R.string.TBL_COL_TOTAL)
			));
			sb.append("<tbody>\n");
			Result firstReport = courseRecords.isEmpty() ? null : courseRecords.get(0).getReport(); // report of the first record, passed into each row
			for (ReadingSession r : courseRecords) {
				sb.append(formatter.toHtmlRow(rogaine, r, course, firstReport));
			}
			sb.append("</tbody></table>\n\n");
		}
		sb.append("<p style=\"font-size: small\">").append(ReportFormatter.htmlEscape(String.format(formatter.getString(R.string.HTML_APPGEN_PUBLIC_WARNING_P1), "", ""))).append(
				String.format("<nobr><a href=\"%s\">%s</a> v.%s</nobr>", formatter.getString(R.string.APP_SPECIFICATION_URL), ReportFormatter.htmlEscape(formatter.getString(R.string.APPNAME)), ReportFormatter.htmlEscape("0.8.19"))
		).append("</p>\n");
		final String js_collapseExpand = "\n<script>\n(function() {" +
				"if (!document.addEventListener) return;\n" +
				"var el = document.querySelectorAll('table.sfr_res'); \n" +
				"if (!el) return;\n" +
				"var onClick = function(e) {\n" +
				"var parent = e.target;\n" +
				"while (parent && parent.tagName != 'TR') parent = parent.parentElement;\n" +
				"if (!parent) return;\n" +
				"\n" +
				"if (parent.className.indexOf('expanded') >= 0) parent.className = parent.className.replace(/\\s*expanded\\s*/gi, ' ');\n" +
				"else parent.className += ' expanded';\n" +
				"}\n" +
				"for (var i = el.length - 1; i >= 0; i--) el[i] && el[i].addEventListener('click', onClick, false);\n" +
				"})();</script>\n";
		return sb.append(js_collapseExpand).append("</body></html>").toString();
	}

	public static void saveState(Bundle outBundle) {
		// The key must match the one read in restoreState.
		outBundle.putParcelableArrayList("sfr_reader_records_items", new ArrayList<>(records));
	}
	
	protected static void setObserving(ReadingSession rec, boolean set) {
		Course2 c = rec.findCourse();
		if (c == null) return;
		if (set) c.addObserver(rec);
		else c.deleteObserver(rec);
	}

	static void writeCalendar(Parcel out, GregorianCalendar c) {
		// The format is an int flag (1 = present) followed by the millis only when present.
		// readCalendar must read in the same order.
		out.writeInt(c == null ? 0 : 1);
		if (c != null) out.writeLong(c.getTimeInMillis());
	}

	public static void add(int listRow, ReadingSession rec) {
		// ArrayList.add throws if listRow is outside 0..size.
		records.add(listRow, rec);
		setObserving(rec, true); // make sure the new record rec will be notified of any changes of course
		ScanDatabase.getInstance().saveRecord(rec); // save it to the database
	}

	public static void clear(boolean removeFromDatabase) {
		// Observers are detached before clearing, since the records cannot be reached afterwards.
		for (ReadingSession r : records) setObserving(r, false);
		records.clear();
		if (removeFromDatabase) ScanDatabase.getInstance().deleteAllRecords();
	}

	private static int compareStatus(ReadingSession o1, ReadingSession o2) {
		// NECP and TIME_LIMIT are mapped to DSQ first, so the three statuses compare as equal.
		return normalizeStatus(o1.getResult()).ordinal() - normalizeStatus(o2.getResult()).ordinal();
	}

	public static int countFor(Long courseDbId) {
		int cnt = 0;
		for (ReadingSession r : records) {
			if (r.hasCourseId(courseDbId)) cnt++;
		}
		return cnt;
	}

	public static void restoreState(Bundle inBundle) {
		if (inBundle == null) return;
		// An absent key leaves the list as it is. A present key clears it even when the stored
		// list is null.
		if (!inBundle.keySet().contains("sfr_reader_records_items")) return;

		clear(false);
		ArrayList<ReadingSession> rr = inBundle.getParcelableArrayList("sfr_reader_records_items");
		if (rr != null) records.addAll(rr);
		for (ReadingSession r : records) setObserving(r, true); // as load does, so restored records follow their courses
	}

	public static ReadingSession get(int listRow) {
		// An out-of-range row returns null instead of throwing.
		if (listRow < 0 || listRow >= records.size()) return null;
		return records.get(listRow);
	}

	public static ReadingSession findById(long id) {
		for (ReadingSession r : records) {
			if (id == r.getStateId()) return r;
		}
		return null;
	}

	/**
	 * Order codes: 1 start time, latest first; 2 label; 4 state; 5 time ascending; 6 time
	 * descending. Any other value sorts by chip number.
	 */
	private static Comparator comparatorFor(int order) {
		final Comparator<ReadingSession> c1 = (ReadingSession o1, ReadingSession o2) -> compareByChipNumber(o1, o2);
		final Comparator<ReadingSession> c2 = (ReadingSession me, ReadingSession other) -> compareByLabel(me, other);
		final Comparator<ReadingSession> c3 = (ReadingSession me, ReadingSession other) -> compareByStartTime(me, other);
		final Comparator<ReadingSession> c6 = (ReadingSession me, ReadingSession other) -> compareByTimeDesc(me, other);
		final Comparator<ReadingSession> c5 = (ReadingSession me, ReadingSession other) -> compareByTimeAsc(me, other);
		final Comparator<ReadingSession> c4 = (ReadingSession o1, ReadingSession o2) -> compareByState(o1, o2);
		final Comparator<ReadingSession> ret;
		switch (order) {
			case 1: ret = c3; break;
			case 2: ret = c2; break;
			case 4: ret = c4; break;
			case 5: ret = c5; break;
			case 6: ret = c6; break;
			default: ret = c1;
		}
		return ret;
	}

	/**
	 * Find out where given reading falls in the sorted list of all the readings in the same course
	 * @param rec single reading to find the place to
	 * @param assumeRogaine passed to the rogaine format check of the course
	 * @return rank within the course, 1 for 1st score position, etc.; zero if the reading has no report
	 */
	public static int rankOf(ReadingSession rec, boolean assumeRogaine) {
		final Result report = rec.getReport();
		// A positive rank is taken as already assigned. Otherwise the whole course
		// is re-ranked, which rewrites every record of that course.
		if (report != null && report.rank > 0) return report.rank; // return cached rank if already known
		Long id = rec.getCourseId();
		final boolean rogaine = Course2.isRogaine(rec.findCourse(), assumeRogaine);
		assignRanks(id, rogaine);
		// Reads rank from the report obtained before ranking. A record without a report
		// yields 0.
		return report == null ? 0 : report.rank;
	}

	public static boolean hasRecords() { return records != null && records.size() > 0; }

	private static int compareByChipNumber(ReadingSession o1, ReadingSession o2) {
		if (o1 == null && o2 == null) return 0;
		if (o1 == null) return -1; // nil items float at the top
		if (o2 == null) return 1;
		int i1 = o1.getChipNumber();
		int i2 = o2.getChipNumber();
		// Non-negative chip numbers sort ascending. Negative values all tie and sort after
		// every non-negative one.
		if (i1 >= 0 && i2 >= 0) return i1 - i2;
		if (i1 < 0 && i2 < 0) return 0;
		if (i1 < 0) return 1;
		return -1;
	}

	private static int compareByLabel(ReadingSession me, ReadingSession other) {
		if (me == null) return -1;
		return me.label.compareTo(other.label);
	}

	private static int compareByStartTime(ReadingSession me, ReadingSession other) {
		if (other == null) return -1;
		return other.startTime.compareTo(me.startTime);
	}

	private static int compareByTimeDesc(ReadingSession o1, ReadingSession o2) {
		if (o1 == null && o2 == null) return 0;
		if (o1 == null) return 1;
		if (o2 == null) return -1;
		int i = -compareStatus(o1, o2);
		if (i == 0) i = o2.getPenaltyPoints() - o1.getPenaltyPoints();
		// Elapsed times are compared in whole seconds. Differences under 1000 ms count as a tie
		// and fall through to the start-time check.
		if (i == 0) i = (int)((o2.getElapsedTime() - o1.getElapsedTime())/1000);
		if (i == 0) {
			long tt2 = o2.startTime.getTimeInMillis();
			long tt1 = o1.startTime.getTimeInMillis();
			// Last tie-break: the record with the later start time sorts first.
			i = tt2 < tt1 ? -1 : tt2 == tt1 ? 0 : 1;
		}
		return i;
	}

	private static int compareByTimeAsc(ReadingSession o1, ReadingSession o2) {
		if (o1 == null && o2 == null) return 0;
		if (o1 == null) return 1;
		if (o2 == null) return -1;
		int i = compareStatus(o1, o2);
		if (i == 0) i = (int)((o1.getElapsedTime() - o2.getElapsedTime()) / 1000);
		if (i == 0) i = o1.getPenaltyPoints() - o2.getPenaltyPoints();
		if (i == 0) {
			long tt2 = o2.startTime.getTimeInMillis();
			long tt1 = o1.startTime.getTimeInMillis();
			i = tt2 < tt1 ? -1 : tt2 == tt1 ? 0 : 1;
		}
		return i;
	}

	private static int compareByState(ReadingSession o1, ReadingSession o2) {
		if (o1 == null && o2 == null) return 0;
		if (o1 == null) return 1;
		if (o2 == null) return -1;
		int i = -compareStatus(o1, o2);
		if (i == 0) i = o1.getBonusPoints() - o2.getBonusPoints();
		if (i == 0) i = (int)((o2.getElapsedTime() - o1.getElapsedTime())/1000);
		if (i == 0) {
			long tt2 = o2.startTime.getTimeInMillis();
			long tt1 = o1.startTime.getTimeInMillis();
			i = tt2 < tt1 ? -1 : tt2 == tt1 ? 0 : 1;
		}
		return i;
	}

	public static void load() {
		ScanDatabase db = ScanDatabase.getInstance();
		if (db == null) {
			Logger.report(new Exception("null db"), "Records::load");
			return;
		}
		ArrayList<ReadingSession> loaded = db.getRecords();
		// An empty database result keeps the records already in memory. The list is sorted by
		// order 1 in either case.
		if (!loaded.isEmpty()) {
			clear(false);
			records.addAll(loaded);
			for (ReadingSession r : records) setObserving(r, true);
		}
		sort(1, false);
	}

	private static Result.Status normalizeStatus(Result.Status s) {
		switch (s) {
			case NECP:
			case TIME_LIMIT:
				return Result.Status.DSQ;
			default: return s;
		}
	}
}
