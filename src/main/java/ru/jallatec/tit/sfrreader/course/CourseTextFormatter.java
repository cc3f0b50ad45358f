/*
 * Builds user-facing text about a Course2 and its blocks: a numbered label, a one-line
 * description, and lists of messages where the entered data break the course rules. buildWarnings
 * checks the whole course and buildItemNotes checks one block. Both collect messages through
 * appendUnique, so each distinct message appears once, separated by newlines, and both return null
 * when nothing applies. Type names come from a string array loaded once in the constructor and
 * indexed by the block type's ordinal.
 */
package ru.jallatec.tit.sfrreader.course;

import app.course.Course;
import app.course.Control;
import app.course.Course2;

import ru.jallatec.tit.sfrreader.ReportFormatter;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;

public class CourseTextFormatter {
	String numberLabel(Course2 course, Course block) {
		if ((block == null) || (course == null)) return "";
		// The shown number is one-based: the block at index 0 is labelled 1.
		return context.getString(2131886135, course.indexOfBlock(block) + 1);
	}

	// описание части дистанции
	String describe(Course2 course, Course block) {
		// block must be non-null here. A null control list counts as 0 controls, and typeNames
		// needs an entry for every CourseType ordinal.
		return context.getString(2131886134, this.describeItem(course, block), typeNames[block.type.ordinal()],
				block.controls == null ? 0 : block.controls.size());
	}

	String describeItem(Course2 course, Course block) {
		String s = block.getCaption();
		// A null or blank caption gives just the number label. Otherwise the result is "label,
		// caption" with the caption trimmed.
		return this.numberLabel(course, block) + ((s == null) || ("".equals(s.trim())) ? "" : ", " + s.trim());
	}

	// разбор ситуаций несоответствия введенных данных правилам
	String buildWarnings(Course2 course, int maxCP, boolean needsExtended) {
		if ((course == null) || (course.blocks == null) || (course.blocks.size() == 0)) return null;
		StringBuilder buf = new StringBuilder();
		HashSet<String> shown = new HashSet<>();
		boolean hasOtherCourse = false;
		boolean hasRogaine = false;

		for (Course block : course.blocks) {
			if (block.type == Course.CourseType.Rogaine) {
				hasRogaine = true;
			} else {
				hasOtherCourse = true;
			}
		}

		// общие проблемы формата		
		if (needsExtended) {
			// The extended licence note replaces the checkpoint limit check. A maxCP of zero or
			// less turns the limit off.
			appendUnique(context.getString(2131886265), buf, shown);
		} else if ((maxCP > 0) && (course.countCheckpoints() > maxCP)) {
			appendUnique(context.getString(2131886533, maxCP), buf, shown);
		}

		if (hasOtherCourse && hasRogaine) {
			appendUnique(context.getString(2131886327), buf, shown);
		}

		// дубли дистанций
		ReportFormatter rf = new ReportFormatter(context);
		// Titles are compared twice against every other course: exactly, then after normalize. For
		// example, " Day  1" and "day 1" differ exactly but match once normalized. The loop stops
		// at the first course matching either way, so at most one duplicate message is added.
		String course_name = rf.getTitle(course);
		String norm_course_name = normalize(course_name);
		if (TextUtils.isEmpty(norm_course_name)) {
			appendUnique(context.getString(2131886210), buf, shown);
		}

		// Only the course itself is skipped, compared by reference.
		for (Course2 oc : Course2.courses) {
			if (oc == course) continue;
			String other_course_name = rf.getTitle(oc);
			if (course_name.equals(other_course_name)) {
				appendUnique(context.getString(2131886205), buf, shown);
				break;
			}
			if (norm_course_name.equals(normalize(other_course_name))) {
				appendUnique(context.getString(2131886499), buf, shown);
				break;
			}
		}

		return buf.length() > 0 ? buf.toString() : null;
	}
	private static void appendUnique(String str, StringBuilder buf, HashSet<String> shown) {
		// HashSet.add returns false for a string already present, so a repeated message is
		// dropped. A newline goes only between messages.
		if (!shown.add(str)) {
			return;
		}
		if (buf.length() > 0) {
			buf.append("\n");
		}
		buf.append(str);
	}

	private static String normalize(String value) {
		// Trims, collapses runs of whitespace to one space and lower-cases the result. null
		// becomes "".
		return (value == null ? "" : value.trim().replaceAll("\\s+", " ").toLowerCase());
	}


	// разбор ситуаций несоответствия введенных данных правилам
	String buildItemNotes(Course2 course, Course block, boolean shortForm) {
		if ((block == null) || (block.controls == null)) return null;
		StringBuilder buf = new StringBuilder();
		HashSet<String> shown = new HashSet<>();

		// проверка старта и финиша

		int curPartIndex = course != null ? course.indexOfBlock(block) : 0;
		boolean hasStartBefore = false;
		if (course != null) {
			// Walks backward to the nearest earlier block that has at least one control. The
			// forward loop below runs until getBlock returns null.
			for (int i = curPartIndex - 1; (i >= 0) && (!hasStartBefore); i--) {
				Course b = course.getBlock(i);
				hasStartBefore = b != null && b.controls != null && b.controls.size() > 0;
			}
		}

		boolean hasFinishAfter = false;
		if (course != null) {
			for (int i = curPartIndex + 1; course.getBlock(i) != null && !hasFinishAfter; i++) {
				Course b = course.getBlock(i);
				hasFinishAfter = b != null && b.controls != null && b.controls.size() > 0;
			}
		}

		HashSet<Integer> cpSet = new HashSet<>();
		// The checks form an else-if chain, so one control adds at most one message. The first
		// case is type 1 after a non-empty earlier block, the second is type 2 before a non-empty
		// later block, and the third is a repeated number on a type 0 control outside Direct
		// blocks. cpSet records every number, including type 1 and type 2 controls.
		for (Control control : block.controls) {
			int cpType = control.getType();
			if ((cpType == 1) && hasStartBefore) {
				appendUnique(context.getString(2131886505), buf, shown);
			} else if ((cpType == 2) && hasFinishAfter) {
				appendUnique(context.getString(2131886228), buf, shown);
			} else if ((block.type != Course.CourseType.Direct) &&
					(cpSet.contains(control.number)) && (cpType == 0)) {
				appendUnique(context.getString(2131886206, control.number), buf, shown);
			}
			cpSet.add(control.number);
		}

		// минимум и максимум точек
		if ((block.type == Course.CourseType.Choice || (block.type == Course.CourseType.Choice1)
				|| (block.type == Course.CourseType.Rogaine)) && (block.getMinCp() > 0)) {
			// A leading type 1 control and a trailing type 2 control are not counted. For example,
			// [type 1, 5, 7, type 2] counts 2; with a minimum of 3 the note shows 2 and 3.
			int s = block.controls.size();
			if ((s > 0) && (block.controls.get(0) != null) && (block.controls.get(0).getType() == 1)) {
				s -= 1;
			}
			if (block.controls.size() > 0) {
				Control last = block.controls.get(block.controls.size() - 1);
				if ((last != null) && (last.getType() == 2)) {
					s -= 1;
				}
			}
			if (s < block.getMinCp()) {
				// The message chosen depends on shortForm. It shows the counted number and the
				// minimum.
				appendUnique(context.getString(shortForm ? 2131886418 : 2131886417, s,
						block.getMinCp()), buf, shown);
			}
		}
		// The message appears only when a positive maximum is below the minimum. A maximum of 0
		// means no limit is checked.
		if ((block.type == Course.CourseType.Choice || (block.type == Course.CourseType.Choice1))
				&& (block.getMaxCp() > 0) && (block.getMaxCp() < block.getMinCp())) {
			appendUnique(context.getString(2131886320, block.getMinCp()), buf, shown);
		}

		// массовый старт
		if (block.isMassStartActive()) {
			// Mass start needs a type 1 control first. An empty list gets the same message.
			if (block.controls.size() != 0) {
				if ((block.controls.get(0) == null) || (block.controls.get(0).getType() != 1)) {
					appendUnique(context.getString(2131886410), buf, shown);
				}
			} else {
				// пустой список КП
				appendUnique(context.getString(2131886410), buf, shown);
			}

		}

		return buf.length() > 0 ? buf.toString() : null;
	}

	private final Context context;
	private final String[] typeNames;

	CourseTextFormatter(Context context) {
		this.context = context;
		// The array is read once, so the Context must be non-null when constructing.
		this.typeNames = context.getResources().getStringArray(2130903040);
	}
}
