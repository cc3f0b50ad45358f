package ru.jallatec.tit.sfrreader.search;

import app.course.Team;

import suggestion.SuggestionRow;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;

import java.util.ArrayList;

public class TeamsSuggestionProvider extends SearchProvider {
    private final TeamSuggestionRow teamRows = new TeamSuggestionRow();

    public static boolean isTeamUri(String path_) {
        return isUriOfType(path_, "Team\u0007");
    }

    public TeamsSuggestionProvider() {
        super("ru.jallatec.tit.sfrreader.search.TeamsSuggestionProvider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES | SearchRecentSuggestionsProvider.DATABASE_MODE_2LINES);
    }

    @Override public Cursor query(Uri uri_, String[] cols_, String select_, String[] text_, String order_) {
        ArrayList terms = parseTerms(text_);
        Cursor courses = super.query(uri_, cols_, select_, text_, order_);
        // no selection, return courses cursor instead
        if ( terms.size() <= 0 )
            return courses;

        Cursor teams = buildCursor(teamRows, teamRows, terms, Team.teams);
        return new MergeCursor(new Cursor[] { courses, teams});
    }

    private static class TeamSuggestionRow extends BaseRow implements SuggestionRow {

        @Override public String formatRow(Object row_) {
            return formatDisplay((Team) row_);
        }

        @Override public String getTitle() {
            final String caption = ((Team) item).getFullName();
            return ((Team) item).number > 0 ? caption + " #" + ((Team) item).number : caption;
        }

        @Override public String getSubtitle() {
            return ((Team) item).note;
        }

        @Override public Long getId() {
            return ((Team) item).getDbId();
        }

        public String formatDisplay(Team team_) {
            if ( team_ == null )
                return "";

            final String line1 = team_.getFullName() + " " + team_.note;
            final String line2 = line1.toUpperCase();
            return team_.number > 0 ? line2 + " " + team_.number : line2;
        }
        TeamSuggestionRow() {
            super("Team\u0007", "\u0007", 0);
        }
    }

}
