/*
 * Lists the preset teams in a ListView whose adapter is backed by the shown list, and keeps that
 * list filtered by a picked course or typed terms. onCreate and onNewIntent both pass their intent
 * to search. search updates the filters from a search intent and then always calls refresh, which
 * rebuilds shown from Team.teams. Taps and the add menu item open TeamEditDialog, whose save comes
 * back through onSave; onSave stores the team and refreshes the list with the current filters
 * kept.
 */
package ru.jallatec.tit.sfrreader;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.course.Course2;
import app.course.CourseParseException;
import app.course.Team;
import app.dialog.TeamEditDialog;
import ocad.io.Source;
import ru.jallatec.tit.sfrreader.search.SearchFilters;
import ru.jallatec.tit.sfrreader.search.SearchProvider;
import ru.jallatec.tit.sfrreader.search.TeamsSuggestionProvider;

/**
 * The preset teams: lists the loaded teams, adds or edits one with TeamEditDialog, and searches
 * them through TeamsSuggestionProvider (a picked team opens for editing; a picked course, or the
 * typed terms, filter the list).
 */
public class LoadedTeamsActivity extends BasePermActivity implements TeamEditDialog.Listener {
    /**
     * Backs the adapter; refresh refills this one instance in place and then notifies the adapter.
     */
    private final ArrayList<Team> shown = new ArrayList<>();
    private ArrayAdapter<Team> adapter;
    /**
     * Empty terms and a null course each mean no filter of that kind; search sets at most one of
     * them and clears the other.
     */
    private String[] terms = new String[0];
    private Course2 course;

    /**
     * Imports a team file through Team.importFile and then runs onLoaded; a file that can't be
     * read shows its message instead.
     */
    public static void loadTeams(Activity activity, Source src, Runnable onLoaded) {
        try {
            Team.importFile(activity, src);
        } catch (CourseParseException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            // Returning here skips onLoaded, so the caller's follow-up step runs only after a
            // successful import.
            return;
        }
        onLoaded.run();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loaded_teams);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The ArrayAdapter fills text1 with each team's toString, and getView then overwrites it.
        // For example, number 12 gives the full name followed by " #12", while 0 or less shows the
        // name alone; text2 shows the note.
        adapter = new ArrayAdapter<Team>(this, android.R.layout.simple_list_item_2, android.R.id.text1, shown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Team team = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(team.number > 0
                        ? team.getFullName() + " #" + team.number : team.getFullName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(team.note);
                return view;
            }
        };
        ListView list = findViewById(R.id.teamsList);
        list.setEmptyView(findViewById(R.id.emptyView));
        list.setAdapter(adapter);
        // Positions index shown directly, since it is the adapter's own list.
        list.setOnItemClickListener((parent, view, position, id) -> editTeam(shown.get(position)));
        // Runs for a plain launch too: a non-search intent changes no filter but still fills the
        // list.
        search(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        search(intent);
    }

    private void search(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String extra = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
            // The extra data is parsed as a team db id for Team.findById; a picked team opens the
            // editor and leaves both filters and the recent queries untouched, and an id no team
            // has opens nothing.
            if (TeamsSuggestionProvider.isTeamUri(query)) {
                Team team = Team.findById(Long.parseLong(extra));
                if (team != null) editTeam(team);
            } else if (SearchProvider.isCourseQuery(query)) {
                // findCourse returns null for an unknown id, which leaves the list unfiltered by
                // course.
                course = SearchProvider.findCourse(extra);
                terms = new String[0];
            } else if (!SearchProvider.isStopQuery(query)) {
                course = null;
                terms = SearchFilters.splitTerms(query);
                // Only typed text queries are saved, so picked teams and courses never come back
                // as recent suggestions.
                new SearchRecentSuggestions(this, "ru.jallatec.tit.sfrreader.search.TeamsSuggestionProvider", 3)
                        .saveRecentQuery(query, null);
            }
        }
        refresh();
    }

    /**
     * Shows the teams of the picked course that hold every term in their name, course or number.
     */
    private void refresh() {
        shown.clear();
        for (Team team : Team.teams) {
            // Matching ignores case because splitTerms upper-cases the terms too. For example,
            // name Anna, note M21 and number 5 give "ANNA M21 5", which the term "M2" matches; a
            // team with no number still adds "0".
            String text = (team.getFullName() + " " + team.note + " " + team.number).toUpperCase();
            // A team belongs to the course whose code is its note, compared by instance.
            boolean found = course == null || Course2.findByCode(team.note) == course;
            // Every term must match; with no terms only the course test decides.
            for (String term : terms) found &= text.contains(term);
            if (found) shown.add(team);
        }
        // The empty view shows R.string.commonInfo when a filter left nothing, and
        // R.string.no_teams when nothing is filtered and there are no teams.
        adapter.notifyDataSetChanged();
        ((TextView) findViewById(R.id.emptyView)).setText(course != null || terms.length > 0 ? R.string.commonInfo : R.string.no_teams);
    }

    private void editTeam(Team team) {
        new TeamEditDialog().withTeam(team).show(getFragmentManager(), "team edit");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_loaded_teams, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            onSearchRequested();
        } else if (id == R.id.menu_add_team) {
            // editTeam passes null on to withTeam; a save without a dbId makes a new Team(0) in
            // onSave.
            editTeam(null);
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * A chip number that another team has is refused with a message, as a reading finds its team
     * by a number that only one team has. A course title picked from the dialog's suggestions is
     * kept as that course's code, which Course2.findByCode finds.
     */
    @Override
    public void onSave(Long dbId, String name, Integer number, String course) {
        Team team = dbId != null ? Team.findById(dbId) : new Team(0);
        if (number != null && number > 0) {
            for (Team other : Team.findByNumber(number)) {
                // Compared by instance, so the edited team keeping its own number is not a clash;
                // for a new team every holder of the number is one.
                if (other != team) {
                    Toast.makeText(this, getString(R.string.team_number_taken, number, other.getLabel()),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        team.setName(name);
        // A cleared number is stored as 0, which counts as no chip number both in the check above
        // and in the list row.
        team.number = number != null ? number : 0;
        team.note = course;
        // Turns a course title back into a code. Each course's title from ReportFormatter is
        // compared with the text, and a match stores the code or, lacking one, the caption. A
        // later match overrides an earlier one, and text matching no title is stored as typed.
        ReportFormatter labeler = new ReportFormatter(this);
        for (Course2 c : Course2.courses) {
            if (labeler.getTitle(c).equals(course)) team.note = c.getCode() != null ? c.getCode() : c.getCaption();
        }
        Team.saveTeam(team);
        // The saved team then shows or hides under the current filters.
        refresh();
    }
}
