package ru.jallatec.tit.sfrreader.search;

import app.course.Course2;
import app.course.ReadingSession;
import app.course.RecordList;

import suggestion.SuggestionRow;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class RecordsSuggestionProvider extends SearchProvider {
    RecordSuggestionRow recordRows = new RecordSuggestionRow();

    public static boolean isRecordUri(String path_) {
        return isUriOfType(path_, "Record\u0007");
    }

    public RecordsSuggestionProvider() {
        super("ru.jallatec.tit.sfrreader.search.RecordsSuggestionProvider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES | SearchRecentSuggestionsProvider.DATABASE_MODE_2LINES);
    }

    @Override public Cursor query(Uri uri_, String[] cols_, String select_, String[] text_, String order_) {
        ArrayList terms = parseTerms(text_);
        Cursor courses = super.query(uri_, cols_, select_, text_, order_);
        // no selection, return courses cursor instead
        if ( terms.size() <= 0 )
            return courses;

        Cursor records = buildCursor(recordRows, recordRows, terms, RecordList.records);
        return new MergeCursor(new Cursor[] { courses, records});
    }

    private static class RecordSuggestionRow extends BaseRow implements SuggestionRow {
        private String formatNumberLabel(ReadingSession session_) {
            final String number = Integer.toString( session_.getChipNumber() );
            return !TextUtils.isEmpty(session_.getLabel()) ?
                    number + " " + session_.getLabel() : number;
        }
        private String formatCourseCode(ReadingSession session_) {
            final Course2 course = session_.findCourse();
            return course != null ? course.caption : "";
        }

        @Override public String formatRow(Object row_) {
            return formatDisplay((ReadingSession) row_);
        }

        @Override public String getTitle() {
            return formatNumberLabel((ReadingSession) item);
        }

        @Override public String getSubtitle() {
            return formatCourseCode((ReadingSession) item);
        }

        @Override public Long getId() {
            return ((ReadingSession) item).getStateId();
        }

        public String formatDisplay(ReadingSession record_) {
            if ( record_ == null )
                return "";

            final String line1 = formatNumberLabel(record_);
            final String line2 = formatCourseCode(record_);
            final String string = !TextUtils.isEmpty(line2) ? line1 + " " + line2 : line1;
            return string.toUpperCase();
        }
        RecordSuggestionRow() {
            super("Record\u0007", "\u0007", 0);
        }
    }
}
