/*
 * Splits a query into match terms and maps filter strings to courses through
 * SearchProvider.findCourse, so a string naming no course is dropped by both reset and
 * courseChips.
 */
package ru.jallatec.tit.sfrreader.search;

import java.util.ArrayList;
import java.util.HashSet;

import app.course.Course2;

/**
 * The search terms and the course filters (course db ids as strings) of the main screen.
 */
public abstract class SearchFilters {

    /**
     * The upper-case words of the query, for example " ab  Cd " gives "AB", "CD"; none for a null
     * or blank query.
     */
    public static String[] splitTerms(String query) {
        // Trimming first keeps a leading space from giving an empty first term, as " ab".split
        // would start with "".
        return query == null || query.trim().isEmpty() ? new String[0] : query.trim().toUpperCase().split("\\s+");
    }

    /**
     * Drops the filters that name no course (such as "-1"), so the filters left are the chips.
     */
    public static void reset(HashSet filters) {
        filters.removeIf(id -> SearchProvider.findCourse((String) id) == null);
    }

    /**
     * The courses of the filters, for the filter chips.
     */
    public static ArrayList courseChips(HashSet filters) {
        ArrayList<Course2> chips = new ArrayList<>();
        for (Object id : filters) {
            Course2 course = SearchProvider.findCourse((String) id);
            // Chip order follows the set's iteration order.
            if (course != null) chips.add(course);
        }
        return chips;
    }
}
