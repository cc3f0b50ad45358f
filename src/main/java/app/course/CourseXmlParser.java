/*
 * Reads course definitions from XML whose root is CourseData with iofVersion 3.0, using a pull
 * parser with namespace processing off. readCourses detects the charset and BOM, skips the BOM and
 * hands a decoding reader to parseCourses. The parse descends from CourseData to RaceCourseData,
 * and each Course element there becomes a Course2. That Course2 is split into Course blocks
 * wherever the controls change between fixed and random order. Unknown elements are consumed with
 * skipElement, which keeps the parser positioned at the right nesting level.
 */
package app.course;

import android.content.Context;
import android.util.Pair;
import android.util.Xml;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import ocad.io.CharsetDetector;
import ocad.io.Source;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CourseXmlParser {
	@NonNull
	private final Context context;

	public CourseXmlParser(@NonNull Context context) {
		this.context = context;
	}

	/**
	 * Contract: return true only after consuming the child through its END_TAG; return false to
	 * have the caller skip the whole child.
	 */
	private interface ElementHandler {
		boolean handleChild(@NonNull Context context, @NonNull XmlPullParser parser, @NonNull String localName) throws IOException, XmlPullParserException;
	}

	/**
	 * Fails unless the current event is a start tag with the expected name and an iofVersion
	 * attribute equal to version. A missing attribute is reported as an empty string.
	 */
	private void requireRootElement(@NonNull XmlPullParser parser, @NonNull final String rootTag, @NonNull final String version) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		if (!rootTag.equals(parser.getName())) {
			throw new XmlPullParserException(context.getString(2131886244, rootTag, parser.getName()), parser, null);
		}
		String version1 = parser.getAttributeValue(null, "iofVersion");
		if (!version.equals(version1)) {
			throw new XmlPullParserException(context.getString(2131886245, version1 != null ? version1 : ""), parser, null);
		}
	}

	/**
	 * Consumes only Course children; returning false for anything else makes forEachChildElement
	 * skip it.
	 */
	private boolean addCourseIfMatch(ArrayList<Course2> courses, @NonNull XmlPullParser parser, @NonNull Context context, @NonNull XmlPullParser childParser, String localName) throws IOException, XmlPullParserException {
		if (localName.equals("Course")) {
			courses.add(parseCourse(parser));
			return true;
		}
		return false;
	}

	/**
	 * Runs until the END_TAG that closes the element named tag. Non-tag events are ignored, and
	 * children the callback declines are skipped, so each turn of the loop starts at sibling
	 * level.
	 */
	public static void forEachChildElement(@NonNull Context context, @NonNull XmlPullParser parser, @NonNull String tag, ElementHandler callback) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, "", tag);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (!callback.handleChild(context, parser, name)) {
				skipElement(parser);
			}
		}
	}

	/**
	 * Maps the type attribute to 1 for Start, 2 for Finish and 0 otherwise. It returns the control
	 * together with the block order given by randomOrder.
	 */
	@NonNull
	private Pair<Control, Course.CourseType> parseCourseControl(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, "", "CourseControl");

		// control type: 0 - normal, 1 - start, 2 - finish
		int type = 0;
		String attributeValue = parser.getAttributeValue("", "type");
		if ("Start".equals(attributeValue)) {
			type = 1;
		} else if ("Finish".equals(attributeValue)) {
			type = 2;
		}
		String courseType = parser.getAttributeValue("", "randomOrder");
		// Order is Direct when randomOrder is absent or equals "false" in any case; any other
		// value gives Choice.
		Course.CourseType blockType = courseType == null || "false".equalsIgnoreCase(courseType) ? Course.CourseType.Direct : Course.CourseType.Choice;
		int code = 0;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// A code is read only for normal controls. Start and finish keep code 0, and a
			// repeated Control element overwrites the code read earlier.
			if (name.equals("Control") && type == 0) {
				String codeStr = parser.nextText();
				try {
					code = Integer.parseInt(codeStr);
					// The text must parse as a positive integer. Zero or a negative number and
					// non-numeric text each raise their own XmlPullParserException.
					if (code <= 0) {
						throw new XmlPullParserException(context.getString(2131886243, codeStr), parser, null);
					}
				} catch (NumberFormatException e) {
					throw new XmlPullParserException(context.getString(2131886242, codeStr), parser, null);
				}
			} else {
				skipElement(parser);
			}
		}
		Control control = new Control(code, type);
		return new Pair<>(control, blockType);
	}

	/**
	 * Starts with one Direct block, then adds each CourseControl in document order. For example,
	 * Start, 31 and 32 (random) then 33 and Finish (fixed) give a Choice block [Start, 31, 32] and
	 * a Direct block [33, Finish].
	 */
	@NonNull
	private Course2 parseCourse(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
		Course2 course2 = new Course2("");
		Course course = new Course();
		course.type = Course.CourseType.Direct;
		course2.addBlock(course);
		parser.require(XmlPullParser.START_TAG, "", "Course");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("Name")) {
				course2.caption = parser.nextText();
			} else if (name.equals("CourseControl")) {
				Pair<Control, Course.CourseType> p = parseCourseControl(parser);
				Control ctrl = p.first;
				// The block takes the order of the incoming control while it is empty, or while it
				// holds only a start control and the incoming one is not a finish.
				boolean newChoice = ((course.controls == null ? 0 : course.controls.size()) == 0) ||
									(course.controls.size() == 1 && course.controls.get(0).getType() == 1 && p.first.getType() != 2);
				if (newChoice) {
					course.type = p.second;
				} else if (course.type != p.second && ctrl.getType() != 2) {
					course = new Course();
					course2.addBlock(course);
					course.type = p.second;
				}
				course.addControl(ctrl);
			} else {
				skipElement(parser);
			}
		}
		return course2;
	}

	/**
	 * Only RaceCourseData is read; every other child of the root is skipped.
	 */
	@NonNull
	private ArrayList<Course2> parseCourseData(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
		requireRootElement(parser, "CourseData", "3.0");
		ArrayList<Course2> r = new ArrayList<>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("RaceCourseData")) {
				// A later RaceCourseData element replaces the list built from an earlier one.
				r = parseRaceCourses(parser);
			} else {
				skipElement(parser);
			}
		}
		return r;
	}

	@NonNull
	private ArrayList<Course2> parseRaceCourses(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
		ArrayList<Course2> ret = new ArrayList<>();
		// The course list is captured by the lambda and filled in as each Course child is visited.
		forEachChildElement(context, parser, "RaceCourseData", (context, childParser, localName)-> addCourseIfMatch(ret, parser, context, childParser, localName));
		return ret;
	}

	/**
	 * Counts nesting depth from the current start tag, so it returns positioned on that element's
	 * matching END_TAG.
	 */
	private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	/**
	 * Reads courses from XML
	 *
	 * @param src source of courses file
	 * @return list of courses
	 * @throws IOException - if some problems with file opening or accessing
	 * @throws XmlPullParserException if some problems with file decoding
	 */
	@NonNull
	public ArrayList<Course2> readCourses(@NonNull Source src) throws IOException, XmlPullParserException {
		// The charset and BOM length are detected before the stream is opened for parsing. The BOM
		// bytes are then skipped so the reader sees only text.
		CharsetDetector.CharsetResult charsetResult = CharsetDetector.detect(src);
		InputStream s = null;
		try {
			try {
				s = src.openStream();
				s.skip(charsetResult.bomLength);
				ArrayList<Course2> r = parseCourses(new InputStreamReader(s, charsetResult.charset));
				s.close();
				return r;
			}
			finally {
				if (s != null) {
					try {
						s.close();
					} catch (IOException ignore) {
						// ignore
					}
				}
			}
		} catch (XmlPullParserException e) {
			throw e;
		}
	}

	/**
	 * Reads courses from XML
	 *
	 * @param reader reader of courses XML
	 * @return list of courses
	 * @throws IOException - if some problems with reading
	 * @throws XmlPullParserException if some problems with file decoding
	 */
	@NonNull
	public ArrayList<Course2> parseCourses(@NonNull Reader reader) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(reader);
		// Moves to the first start tag, skipping the prolog and whitespace, so that
		// parseCourseData sees the root element.
		parser.nextTag();
		return parseCourseData(parser);
	}
}
