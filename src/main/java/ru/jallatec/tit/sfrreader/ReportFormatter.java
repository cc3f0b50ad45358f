/*
 * Turns one chip reading session into text: plain lines for a share intent, a semicolon-separated
 * CSV row and an HTML table row with an embedded split listing. Most instance methods read the
 * session field, so it must be set through the two-argument constructor or setSession first;
 * exportCsv and toHtmlRow set it themselves. Lap lines come from the nested LapWriter, which walks
 * the filtered punches in order and carries the start, last counted and last seen times from one
 * punch to the next. Static helpers handle signed, rounded and column-padded durations, CSV
 * quoting and joining of optional parts.
 */
package ru.jallatec.tit.sfrreader;

import app.chip.Mark;
import app.chip.ChipState;
import app.course.Course;
import app.course.Course2;
import app.course.PunchResult;
import app.course.ReadingSession;
import app.course.RecordList;
import app.course.Result;
import app.nfc.HexUtil;
import ru.jallatec.tit.sfrreader.course.ChoiceLabelFormatter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

/**
 * Форматирует результаты считывания чипа в строки для отображения, печати, экспорта и отправки
 */
public class ReportFormatter {
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
	private static int tzOffset;

	private final Context context;
	private ReadingSession session;
	
	/**
	 * Leaves the session null, so methods that read it fail until setSession or
	 * exportCsv/toHtmlRow supplies one. tzOffset is static, so every construction through this
	 * constructor overwrites it for all instances with the default zone's raw offset.
	 */
	public ReportFormatter(Context ctx) {
		context = ctx;
		setSession(null);
		tzOffset = new GregorianCalendar().getTimeZone().getRawOffset();
	}

	/**
	 * A missing chip state is also reported as "sfr"; the tag is the first CSV column.
	 */
	private String getSystemTag() {
		return isSfrChip() ? "sfr" : "abv";
	}

	/**
	 * The text is header lines, then lap lines, a blank line, then detail lines. The mail subject
	 * uses the first header line, which is the label when one is set and otherwise the count line.
	 */
	public static void share(AppCompatActivity context, ReadingSession session, boolean rogaine) {
		BasePermActivity.setLicenseName("export split");

		ReportFormatter formatter = new ReportFormatter(context, session);
		StringBuilder text = new StringBuilder(1024 * 2);

		ArrayList headerLines = formatter.getHeaderLines();
		for (String line : (ArrayList<String>) headerLines) {
			text.append(line);
			text.append("\n");
		}

		for (String line : (ArrayList<String>) formatter.getLapLines(false)) {
			text.append(line);
			text.append("\n");
		}
		text.append("\n");

		// When true, getDetailLines summarises bonus points and leaves out the missed-controls
		// line.
		boolean includeMistakeCount = Course2.isRogaine(session.findCourse(), rogaine);
		for (String line : (ArrayList<String>) formatter.getDetailLines(includeMistakeCount, -1)) {
			text.append(line);
			text.append("\n");
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_report_subject,
				headerLines.size() > 0 ? headerLines.get(0) : ""));
		sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
		context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_report)));
	}

	protected enum OutputMode { None, Print, Mail }

	/**
	 * A non-negative value gets an empty prefix only in None mode; Print and Mail give a space, so
	 * it takes the column that a minus sign takes for negative values.
	 */
	static String sign(long millis, OutputMode mode) {
		return millis<0 ? "-" : (mode==OutputMode.None ? "" : " ");
	}

	/**
	 * Возвращает отсортированную копию массива: стартовые отметки первыми,
	 * затем по коду и по времени
	 */
	private static Mark[] sortMarks(Mark[] marks) {
		// The copy keeps the caller's array in its original order.
		Mark[] result = new Mark[marks.length];
		System.arraycopy(marks, 0, result, 0, marks.length);

		// Start-status marks come first and type 2 last, but two other types that differ compare
		// as equal, so their order falls to code and then time. compareByStatus runs only when the
		// types differ.
		Arrays.sort(result, new Comparator() {
			private int compareByStatus(int s1, int s2) {
				// старт всегда первым, статус 2 всегда последним
				return  Mark.isStartStatus(s1) || s2==2 ? -1 :
						Mark.isStartStatus(s2) || s1==2 ? 1 : 0;
			}

			public int compareMarks(Mark o1, Mark o2) {
				int res = o1.type != o2.type ? compareByStatus(o1.type, o2.type) : 0;
				if (res == 0)
					res = o1.code - o2.code;
				if (res != 0)
					return res;
				long diff = o1.time.getTimeInMillis() - o2.time.getTimeInMillis();
				// Returns the sign of the difference rather than casting it to int, because a
				// large long difference would be truncated.
				return diff < 0 ? -1 : diff > 0 ? 1 : 0;
			}

			@Override public int compare(Object o1, Object o2) {
				return compareMarks((Mark) o1, (Mark) o2);
			}
		});

		return result;
	}

	// по возможности возвращает стандартные строки
	static String indent(final int length) {
		// Lengths 0, 1, 2, 4, 5 and 6 return literals; any other is built, and a negative length
		// gives an empty string because the loop does not run.
		if (length == 0)
			return "";
		if (length == 1)
			return " ";
		if (length == 2)
			return "  ";

		switch (length) {
			case 5: return "     ";
			case 4: return "    ";
			case 6: return "      ";
			default: break;
		}

		StringBuilder sb = new StringBuilder(length);
		for (int i=length; i>0; --i)
			sb.append(' ');
		return sb.toString();
	}

	// время с отступом слева для выравнивания по столбцам
	static String formatPadded(final long millis, final OutputMode mode) {
		if (mode == OutputMode.None)
			return formatClock(millis);

		// Padding is added for each threshold the value is under: ten hours, one hour and ten
		// minutes. In Print mode 65000 ms gives 1+1+2+1=5 spaces before "1:05" and 75 minutes
		// gives 2 before "1:15:00", both nine characters; Mail doubles the per-step amounts.
		int ll = mode==OutputMode.Print ? 1 : 2;
		long min = Math.abs(millis / 60000);
		// A negative value gets no lead space because formatClock's minus sign fills it.
		int dl = millis < 0 ? 0 : 1;
		if (min < 600)
			dl += ll;
		if (min < 60)
			dl += ll + 1;
		if (min < 10)
			dl += ll;
		return indent(dl) + formatClock(millis);
	}

	private String formatTimeGap(long millis) {
		// Zero gives an empty string, which getTimeSummary passes on unchanged into its template.
		return millis == 0 ? "" : context.getString(R.string.time_gap, formatClock(millis));
	}

	public static String quote(String s) {
		// Embedded quotes are doubled, so a"b becomes "a""b"; null becomes an empty field without
		// quotes.
		return s == null ? "" : ("\"" + s.replace("\"", "\"\"") + "\"");
	}

	public static String getCsvHeader() {
		// Column order matches what exportCsv writes, with split columns repeating as code and
		// time pairs.
		return "system;chip raw id;id;team name;" +
				"course;result;brief;start st id;Start time;st1;time1;st2;time2;etc...";
	}

	static String formatHms(long millis, String fmt, OutputMode mode) {
		// Rounds the absolute value to the nearest second, so 1499 ms gives 1 s and 1500 ms gives
		// 2 s; the format receives hours, minutes within the hour and seconds as positional
		// arguments.
		long s = (Math.abs(millis) + 500) / 1000;
		return  sign(millis, mode) + String.format(fmt, s / 3600, (s / 60) % 60, s % 60);
	}

	private ArrayList getHeaderLines() {
		// Holds one or two lines: the label only when non-empty, then the count line always.
		ArrayList<String> result = new ArrayList<String>(2);

		String rawLabel = session.getLabel();
		if (!TextUtils.isEmpty(rawLabel))
			result.add(rawLabel);

		result.add(getCountLine());
		return result;
	}

	/**
	 * dlim is passed to ChoiceLabelFormatter.joinNumbers; share passes -1 and toHtmlRow passes 8.
	 */
	private ArrayList getDetailLines(boolean includeMistakeCount, int dlim) {
		ArrayList<String> result = new ArrayList<String>(3);
		String summary = getTimeSummary(includeMistakeCount);
		if (!"".equals(summary))
			result.add(summary);
		result.add(getResultText());

		summary = getPenaltyLine();
		if (!"".equals(summary))
			result.add(summary);

		Result report = session.getReport();
		if (!includeMistakeCount && report != null) {
			int count = report.warnings.size();
			if (count > 0)
				result.add(context.getResources().getQuantityString(R.plurals.missed_controls,
						count == 1 ? 1 : 2, ChoiceLabelFormatter.joinNumbers(context, report.warnings, dlim)));
		}
		return result;
	}

	public static String htmlEscape(String raw) {
		return TextUtils.htmlEncode(raw);
	}

	static String formatClock(long millis) {
		// The +500 matches the rounding in formatHms: 3599499 ms prints "59:59", while 3599500 ms
		// rounds to 3600 s and prints "1:00:00" instead of "60:00".
		return formatHms(millis, Math.abs(millis) + 500 < 3600000 ? "%2$d:%3$02d" : "%1$d:%2$02d:%3$02d", OutputMode.None);
	}
	
	private boolean isSfrChip() {
		ChipState chipState = session.chipState;
		return chipState == null || "SfrChipState".equals(chipState.getName());
	}

	public static String joinNonEmpty(String prefix, String sep, String suffix) {
		// Returns suffix alone when prefix is empty, prefix alone when suffix is empty, otherwise
		// both with sep between; joinNonEmpty("", ", ", "x") gives "x".
		if (TextUtils.isEmpty(prefix))
			return suffix == null ? "" : suffix;
		return  TextUtils.isEmpty(suffix) ? prefix : (prefix + sep + suffix);
	}
	
	private String formatRow(Mark mark) {
		// Each field begins with ';', so the column count stays fixed. A null mark yields two
		// empty fields. Status 5 writes the disqualified text instead of the code.
		return mark == null ? ";;" : (";" + (mark.type==5 ? (Object) context.getString(R.string.status_disqualified)
					: (Object) Integer.valueOf(mark.code)) + ";" + mark.getTimeText());
	}

	void setSession(ReadingSession value) {
		session = value;
	}
	
	/*
	 * Формат строки: система (sfr, abv); сырой ID чипа; ID чипа; название команды; дистанция;
	 * результат; кратко; ID старта; время старта; ID1; время1; ID2; время2; ...
	 */
	
	public String exportCsv(ReadingSession session, boolean rogaine, boolean splitsInRowOrder) {
		if (session == null)
			return "";

		setSession(session);
		Mark[] marks = session.getMarkArray();
		// Capacity reserves about 25 characters per mark on top of the fixed fields.
		StringBuilder text = new StringBuilder(100 + (marks==null ? 0 : marks.length * 25));
		text.append(getSystemTag());
		text.append(';');
		text.append(HexUtil.toHex(session.getRawData()));
		
		text.append(";");
		// Without chip state the id column stays empty, keeping the field count unchanged.
		if (session.chipState != null)
			text.append(session.chipState.getNumber());
		 
		Course2 course = session.findCourse();
		text.append(";");
		text.append(quote(session.getLabel()));
		text.append(";");
		text.append(quote(course == null ? "" : course.getCaption()));
		text.append(";");
		text.append(getResultText());
		text.append(";");
		text.append(quote(getSummary(rogaine)));

		// The start columns take marks[0] only when its type is a start status; otherwise
		// formatRow writes two empty fields to keep the columns aligned. This check uses the
		// unsorted array, and the loop below then writes every mark.
		Mark startMark = (marks==null || marks.length == 0 || !Mark.isStartStatus(marks[0].type)) ? null : marks[0];
		text.append(formatRow(startMark));

		if (marks != null) {
			// Sorting applies only to the split columns and works on a copy.
			if (splitsInRowOrder)
				marks = sortMarks(marks);
			for (Mark v : marks)
				text.append(formatRow(v));
		}
		
		text.append("\n");
		return text.toString();
	}
	
	public String toHtmlRow(boolean rogaine, ReadingSession session, Course2 course, Result winner) {
		String result;
		setSession(session);
		// Requires a non-null report, since its status is read at once.
		Result report = session.getReport();
		Result.Status status = report.getStatus();
		final boolean statusOk = Result.Status.OK == status;
		final long time = session.getElapsedTime();
		// The gap to the winner is shown only outside rogaine, when both this result and a
		// different winner are OK; for 3725000 ms against 3600000 ms it reads "2:05".
		final String delta = !rogaine && statusOk && winner != null && winner != report && Result.Status.OK == winner.getStatus() ?
				formatClock(time - winner.getTimeMillis()) : "&nbsp;";
		
		final String label = session.getLabel();
		// A session without chip state has no chip number, as in exportCsv.
		final String number = session.chipState == null ? "" : String.valueOf(session.chipState.getNumber());
		
		// In rogaine the result column shows the elapsed time; outside rogaine it shows the
		// checked count when no course is known or that count differs from the course's
		// checkpoints, and otherwise stays blank.
		result = rogaine && Math.abs(time) > 500 ? formatClock(time) : "&nbsp;";
		final int checkedCount = report.getCheckedCount();
		String summary = !statusOk ? getResultText()
				: (rogaine ? String.valueOf(report.getBonusPoints())
						: formatClock(session.getElapsedTime()));
		if (!rogaine && statusOk && (course==null || checkedCount != course.countCheckpoints()))
			result = String.valueOf(checkedCount);
		
		// Here the rogaine flag is used directly as includeMistakeCount, unlike share, which asks
		// Course2.isRogaine.
		ArrayList<String> splits = getLapLines(true);
		splits.add(""); // separator
		splits.addAll(getDetailLines(rogaine, 8));
		// Escapes each line in place before joining; the summary column is inserted unescaped.
		for (int ind = splits.size()-1; ind >= 0; --ind)
			splits.set(ind, htmlEscape(splits.get(ind)));

		String splitsHtml = splits.size() <= 0 ? "" : ("<div class=\"split\">\n<pre>" + TextUtils.join("\n", splits) + "</pre></div>");
		return String.format("\n<tr><td class=\"lft\">%s</td>\n<td class=\"lft name\">%s\n%s</td>\n<td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>\n",
				statusOk ? String.valueOf(report.rank) : "&ndash;",
				htmlEscape(TextUtils.isEmpty(label) ? "#"+number : label),
				splitsHtml,
				summary,
				result,
				delta,
				number
			);
	}


	public String getTitle(Course2 course) {
		if (course == null)
			return "";
		String caption = course.getCaption();
		// A blank caption or one of the form course word, space, digits is extended with the first
		// block's caption.
		if (TextUtils.isEmpty(caption) || Pattern.matches(context.getString(R.string.course) + " \\d+", caption)) {
			Course c = course.getBlock(0);
			caption = joinNonEmpty(caption, " ", c==null ? null : c.getCaption());
		}
		return caption;
	}

	public String getTitleOrDefault(Course2 course) {
		return course == null ? context.getString(R.string.time_result_title) : getTitle(course);
	}

	protected String getSummary(boolean rogaine) {
		// На гонке по выбору никогда не включаем число ошибок в суммарные строки
		Course2 course = session.findCourse();
		boolean includeMistakeCount = Course2.isRogaine(course, rogaine);
		// Without a course only the time summary is returned.
		String summary = getTimeSummary(includeMistakeCount);
		if (course == null)
			return summary;

		String line2 = getPenaltyLine();
		summary = joinNonEmpty(summary, "\n", line2);

		// при необходимости добавляем номера ошибочных отметок
		if (!includeMistakeCount) {
			Result report = session.getReport();
			if (report != null && session.getResult() != Result.Status.OK && report.warnings != null) {
				int count = report.warnings.size();
				if (count > 0)
					summary = joinNonEmpty(summary, "".equals(line2) ? "\n" : ", ",
							context.getString(R.string.error_marks, count) + "\n" +
									ChoiceLabelFormatter.joinNumbers(context, report.warnings, 6));
			}
		}
		return summary;
	}

	String getTimeSummary(boolean includeRogaine) {
		// Counts bonus points in rogaine mode and completed controls otherwise; the line is empty
		// only when that count is not positive and the elapsed time is zero.
		int percentCount = includeRogaine
				? session.getBonusPoints()
				: session.getCompletedCount();

		long time = session.getElapsedTime();

		return percentCount > 0 || time!=0
				? context.getString(includeRogaine ? R.string.result_brief : R.string.time_and_percent,
				percentCount, formatTimeGap(time)) : "";
	}

	public String getCountLine() {
		return context.getString(R.string.session_time, session.getChipNumber());
	}
	
	String getCourseSummary(int markCount) {
		Result report = session.getReport();
		// Without a report there is nothing to summarise; otherwise the penalty line and the error
		// count are joined by a newline, either one possibly empty.
		if (report == null)
			return "";
		String markLine = markCount > 0 ? context.getString(R.string.error_marks, markCount) : "";
		return joinNonEmpty(getPenaltyLine(), "\n", markLine);
	}
	
	String getPenaltyLine() {
		Result report = session.getReport();
		return report==null || report.getPenaltyPoints()==0 ? "" : context.getString(R.string.points_penalty, report.getPenaltyPoints());
	}

	String getStatsLine(boolean rogaine) {

		int place = RecordList.rankOf(session, rogaine);
		Result result = session.getReport();
		// Without a report the second value is 0.
		int score = result == null ? 0 : result.competitorCount;
		return context.getString(R.string.place_points_format, place, score);
	}
	
	String getSplitsLine() {
		if (session.findCourse() != null) {
			PunchResult[] pr = session.getFilteredMarks();
			if (pr != null && pr.length != 0) {
				// A leading start mark and a trailing finish mark are left out of the
				// comparison, but the message reports the full length.
				int markCount = pr.length;
				if (pr[0].isStart())
					--markCount;
				if (pr[pr.length - 1].isFinish())
					--markCount;

				// Example: 12 punches with a leading start and a trailing finish compare 10
				// against the completed count; if that is 9, the message uses 12.
				return markCount == session.getCompletedCount() ? "" : context.getResources()
						.getQuantityString(R.plurals.number_splits, pr.length, pr.length);
			}
		}
		return "";
	}
	
	/**
	 * Without a course the line is empty. In single-line mode the report must be non-null because
	 * its warnings are read.
	 */
	String getStartLine(boolean multiline) {
		if (session.findCourse() == null)
			return "";
		Result report = session.getReport();
		StringBuilder sb = new StringBuilder(80);
		sb.append(getResultText());
		if (!multiline) {
			int warningCount = report.warnings.size();
			if (warningCount>0) {
				sb.append(", ");
				sb.append(context.getString(R.string.error_marks_format, warningCount));
			}
		}
		return sb.toString();
	}

	/**
	 * Формирует строки сплитов: для засчитанной отметки — код, время, время от старта
	 * и от предыдущей засчитанной; иначе — код, время и описание статуса.
	 */
	private static class LapWriter {
		final RecordFormatter labeler;
		final DateFormat dateFormat;
		/**
		 * Time of the first counted punch; elapsed-from-start values are measured from it.
		 */
		GregorianCalendar startDate;
		GregorianCalendar lastCountedDate;
		GregorianCalendar lastDate; // любая, не обязательно зачтена
		private final OutputMode mode;
		private final String prefix;
		/**
		 * Total time spent before group punches, subtracted from every later elapsed-from-start
		 * value.
		 */
		long gapMillis;

		LapWriter(boolean print, RecordFormatter labeler, DateFormat dateFormat) {
			this.labeler = labeler;
			this.dateFormat = dateFormat;
			startDate = null;
			lastCountedDate = null;
			gapMillis = 0;

			mode = print ? OutputMode.Print : OutputMode.Mail;
			// Print pads with one space and Mail with two, matching the step sizes used by
			// formatPadded.
			prefix = print ? " " : "  ";
		}

		void addLine(ArrayList<String> result, PunchResult mark) {
			boolean validNextMark = labeler.isCountable(mark);
			// Group punches and Extra marks count for the start and the previous-split reference
			// even though they get no split line of their own. Only countable marks get the "+"
			// flag.
			boolean counted = validNextMark || mark.isGroupPunch() || mark.status == PunchResult.PunchStatus.Extra;

			// A group punch or Extra mark can become the start reference even though it gets no
			// full split line.
			if (startDate == null && counted)
				startDate = mark.time;

			// A date heading is written before the first punch and whenever the day or year
			// differs from the previous punch, counted or not.
			if  (lastDate==null || lastDate.get(Calendar.DAY_OF_YEAR) != mark.time.get(Calendar.DAY_OF_YEAR)
					|| lastDate.get(Calendar.YEAR) != mark.time.get(Calendar.YEAR))
				result.add(dateFormat.format(mark.time.getTimeInMillis()));

			// A full split line needs a countable punch after an earlier counted one, not a group
			// punch and not Manual; the first countable punch therefore gets the short line with
			// its status.
			String line = validNextMark && lastCountedDate != null
					&& !mark.isGroupPunch() && mark.status != PunchResult.PunchStatus.Manual
					?
					String.format("+%s\t%s%s   %s   %s", labeler.formatCode(mark), prefix, labeler.formatTime(mark),
							ReportFormatter.formatPadded(elapsedMillis(startDate, mark.time, gapMillis), mode),
							ReportFormatter.formatPadded(elapsedMillis(lastCountedDate, mark.time, 0), mode))
					:
					String.format("%s%s\t%s%s\t   %s", validNextMark ? '+' : prefix, labeler.formatCode(mark), prefix,
							labeler.formatTime(mark), labeler.describeStatus(mark));

			result.add(line);

			// Time from the last counted mark up to a group punch is taken out of every
			// later elapsed-from-start value. The previous-split column is not reduced this way,
			// because lastCountedDate moves to the group punch below.
			if (mark.isGroupPunch() && lastCountedDate != null)
				gapMillis += mark.time.getTimeInMillis() - lastCountedDate.getTimeInMillis();

			lastDate = mark.time;
			if (counted)
				lastCountedDate = lastDate;
		}

		private static long elapsedMillis(GregorianCalendar from, GregorianCalendar to, long gapMillis) {
			return to.getTimeInMillis() - from.getTimeInMillis() - gapMillis;
		}
	}

	ArrayList getLapLines(boolean print) {
		// Without chip state the list is empty, with no placeholder line.
		if (session.chipState == null)
			return new ArrayList();

		int markCount = session.chipState.getMarkCount();
		ArrayList<String> result = new ArrayList<String>(markCount+1);

		PunchResult[] lapMarks = session.getFilteredMarks();
		if (lapMarks != null) {
			RecordFormatter labeler = new RecordFormatter(context);
			// The date headings use the default locale's medium date format.
			LapWriter writer = new LapWriter(print, labeler, DateFormat.getDateInstance(DateFormat.MEDIUM));

			for (PunchResult mark : lapMarks)
				writer.addLine(result, mark);
		}

		// A placeholder line stands in when no punch produced any line.
		if (result.size() == 0)
			result.add(context.getString(R.string.empty_splits_message));

		return result;
	}

	String getResultText() {
		// NECP and TIME_LIMIT get localized texts; any other status uses the enum's toString. A
		// null status makes the switch throw NullPointerException.
		Result.Status status = session.getResult();
		switch (status) {
			case NECP: return context.getString(R.string.status_nz);
			case TIME_LIMIT: return context.getString(R.string.status_tl);
			default: return status.toString();
		}
	}

	public String getString(int resourceId) {
		return context.getString(resourceId);
	}
	
	public String getHeaderTitle() {
		String rawLabel = session.getLabel();
		// Without a label the header is the count line; otherwise it combines the chip number and
		// the label.
		return  TextUtils.isEmpty(rawLabel)
			? getCountLine()
			: context.getString(R.string.chip_time, session.getChipNumber(), rawLabel);
	}

	/**
	 * Unlike the public constructor, this one leaves tzOffset unchanged; share uses it with its
	 * session.
	 */
	ReportFormatter(Context context, ReadingSession session) {
		this.context = context;
		setSession(session);
	}
}
