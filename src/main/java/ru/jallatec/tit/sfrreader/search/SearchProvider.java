package ru.jallatec.tit.sfrreader.search;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.course.Course2;
import suggestion.SuggestionRow;

/**
 * Suggests the recent queries and the courses whose caption holds every typed term. A picked
 * course sends the query "Course\u0007" with its db id as extra data; a query holding \u0007 is
 * never searched as text.
 */
public class SearchProvider extends SearchRecentSuggestionsProvider {
    private static final String STOP = "\u0007";
    private static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_QUERY, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};
    private final CourseRow courseRows = new CourseRow();

    SearchProvider(String authority, int mode) {
        setupSuggestions(authority, mode);
    }

    static boolean isUriOfType(String path, String type) {
        return path != null && path.startsWith(type);
    }

    public static boolean isCourseQuery(String query) {
        return isUriOfType(query, "Course" + STOP);
    }

    public static boolean isStopQuery(String query) {
        return query != null && query.contains(STOP);
    }

    /**
     * Null for a null, non-numeric or unknown id.
     */
    public static Course2 findCourse(String dbId) {
        try {
            return Course2.findByDbId(Long.valueOf(dbId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The terms typed (the first selection argument), as SearchFilters.splitTerms gives them.
     */
    static ArrayList parseTerms(String[] args) {
        return new ArrayList<>(Arrays.asList(SearchFilters.splitTerms(args == null || args.length == 0 ? null : args[0])));
    }

    /**
     * One row for each item whose formatRow holds every term.
     */
    static Cursor buildCursor(SuggestionRow format, BaseRow row, ArrayList terms, List items) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object item : items) {
            String text = format.formatRow(item);
            boolean found = true;
            for (Object term : terms) found &= text.contains((String) term);
            if (!found) continue;
            row.item = item;
            Long id = format.getId();
            cursor.addRow(new Object[]{id, format.getTitle(), format.getSubtitle(), row.icon,
                    id != null ? row.type : row.stop, id});
        }
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor recent = super.query(uri, projection, selection, args, sortOrder);
        // The rows take the columns of the first cursor of a merge, so the recent rows are copied
        // into the columns of buildCursor.
        MatrixCursor recentRows = new MatrixCursor(COLUMNS);
        while (recent.moveToNext()) {
            Object[] values = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                int column = recent.getColumnIndex(COLUMNS[i]);
                if (column >= 0) values[i] = recent.getString(column);
            }
            recentRows.addRow(values);
        }
        recent.close();
        return new MergeCursor(new Cursor[]{recentRows,
                buildCursor(courseRows, courseRows, parseTerms(args), Course2.courses)});
    }

    private static class CourseRow extends BaseRow implements SuggestionRow {
        CourseRow() {
            super("Course" + STOP, STOP, 0);
        }

        @Override public String formatRow(Object row) {
            return ((Course2) row).getCaption().toUpperCase();
        }

        @Override public String getTitle() {
            return ((Course2) item).getCaption();
        }

        @Override public String getSubtitle() {
            return ((Course2) item).getCode();
        }

        @Override public Long getId() {
            return ((Course2) item).getDbId();
        }
    }
}
