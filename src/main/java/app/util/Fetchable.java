package app.util;

import app.course.CourseParseException;

/**
 * Remote fetch method with result
 */
public interface Fetchable {
    /**
     * May throw CourseParseException; what the result holds is up to the implementation.
     */
    Object execute() throws CourseParseException;

    String getName();

}
