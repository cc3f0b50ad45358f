/*
 * Turns control numbers and Control objects into display text using the Context's string
 * resources. joinNumbers is static and takes its Context as an argument. typeLabel and
 * prefixedLabel use the Context stored by the constructor.
 */
package ru.jallatec.tit.sfrreader.course;

import app.course.Control;

import android.content.Context;

import java.util.ArrayList;

public class ChoiceLabelFormatter {
	private static String numberToText(Context context, int number) {
		// -2 and -1 map to the same resources that typeLabel uses for types 2 and 1. Every other
		// value prints as a plain decimal.
		if (number == -2) {
			return context.getString(2131886227);
		}
		if (number == -1) {
			return context.getString(2131886504);
		}
		return Integer.toString(number);
	}

	public static String joinNumbers(Context context, ArrayList<Integer> numbers, int max_line_length) {
		if ((context == null) || (numbers == null)) return "";
		int itemLen = 6;
		int size = numbers.size();
		if (size == 0) return "";
		// max_line_length counts items per line. With 3, items at indexes 3 and 6 get a newline
		// instead of ", ", giving "1, 2, 3\n4, 5, 6\n7". Zero or less keeps everything on one
		// line, because the > 0 test comes before the modulo.
		if (max_line_length == 0) {
			max_line_length = -1;
		}
		StringBuilder buf = new StringBuilder(numbers.size() * itemLen + 12); // на круг получится не меньше
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				buf.append(max_line_length > 0 && i % max_line_length == 0 ? "\n" : ", ");
			}
			buf.append(numberToText(context, numbers.get(i)));
		}
		return buf.toString();
	}

	String typeLabel(Control c) {
		int type = c.getType();
		switch (type) {
			case 1:
				return context.getString(2131886504);
			case 2:
				return context.getString(2131886227);
			case 3:
				return context.getString(2131886190);
			default:
				return Integer.toString(c.number);
		}
	}

	String prefixedLabel(Control c) {
		// Only type 0 gets the extra resource word and a space before its label.
		return (c.getType() == 0 ? context.getString(2131886166) + " " : "") + typeLabel(c);
	}

	private final Context context;

	ChoiceLabelFormatter(Context context) {
		this.context = context;
	}
}
