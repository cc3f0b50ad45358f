/*
 * Shows the search state of a host screen: a query chip with a clear icon and a group of closable
 * course chips, hiding the whole view when neither has content. The host activity must implement
 * CourseFilterHost. Each onResume rebuilds the chips and query from the host, and closing a chip
 * or clearing the query is reported back to it. Search intents and typed queries pass through
 * handleQuery, which collapses whitespace, turns course suggestions into chips and saves other
 * queries as recent suggestions.
 */
package ru.jallatec.tit.sfrreader.search;

import app.log.Logger;

import app.course.Course2;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.Group;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.HashSet;

import ru.jallatec.tit.sfrreader.R;

public class CourseFilterFragment extends Fragment {
    /**
     * Contract the host activity implements; getChips must hold Course2 items, because fillChips
     * casts each element.
     */
    public interface CourseFilterHost {
        ArrayList getChips();
        void removeCourse(long dbId_);
        String getQuery();
        void clearQuery();
    }

    /**
     * Held in fields so that every course chip shares one close listener and the query chip one
     * clear listener.
     */
    protected View.OnClickListener onCloseIconClick =
            this::onChipClosed;
    protected View.OnClickListener onClearClick =
            this::onClearClicked;

    /**
     * Shown only while the query chip has text; see updateVisibility.
     */
    private Group   filterGroup;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        final Chip searchChip = v.findViewById(R.id.search_bar_query);
        searchChip.setOnCloseIconClickListener(onClearClick);
        filterGroup = v.findViewById(R.id.search_group_filters);
        return v;
    }

    @Override public void onResume() {
        super.onResume();
        // Rebuilds chips and query from the host each time onResume runs, so host-side changes made
        // elsewhere appear here.
        refresh();
    }

    /**
     * Returns null for a missing intent or any action other than ACTION_SEARCH; the course id is
     * read from EXTRA_DATA_KEY and passed on to handleQuery.
     */
    public String handleSearchIntent(Intent intent_, HashSet courseIds_, SearchRecentSuggestions suggestions_) {
        if ( intent_ == null )
            return null;
        final String action = intent_.getAction();
        if ( !Intent.ACTION_SEARCH.equals(action) )
            return null;
        final String query = intent_.getStringExtra(SearchManager.QUERY);
        final String courseId = intent_.getStringExtra(SearchManager.EXTRA_DATA_KEY);
        return handleQuery(query, courseId, courseIds_, suggestions_);
    }

    /**
     * Returns the text now in the bar, or null for a stop query, which leaves the bar untouched.
     * Example: '  red   team ' becomes 'red team'. A null query skips all checks and is passed to
     * the bar as null.
     */
    public String handleQuery(String query_, String courseId_, HashSet courseIds_, SearchRecentSuggestions suggestions_) {
       String query = query_;
       // The course and stop checks test the raw query_, not the trimmed copy.
       if ( query != null ) {
           query = query.trim().replaceAll("\\s+", " ");
           // A course suggestion adds a chip and records courseId_ in courseIds_. The bar then keeps
           // its existing text instead of the suggestion text.
           if ( SearchProvider.isCourseQuery(query_) ) {
               final Course2 course = SearchProvider.findCourse(courseId_);
               if ( course != null ) {
                   showCourseChip(course);
                   courseIds_.add(courseId_);
               }
               else
                   Logger.error("no course with id='%s' in hashset", courseId_);
               query = getQueryText();
           } else if ( SearchProvider.isStopQuery(query_) ) {
               return  null;
           } else if ( suggestions_ != null )
                suggestions_.saveRecentQuery(query, null);
       }
       setQuery(query);
       return query;
    }

    public void setQuery(String query_) {
        setQueryAndCourse(query_, null);
    }
    /**
     * Does nothing before the view exists; a course id that finds no course adds no chip, but
     * visibility is still recomputed.
     */
    public void setQueryAndCourse(String query_, String courseId_) {
        final View view = getView();
        if ( view == null )
            return;
        final Chip searchChip = view.findViewById(R.id.search_bar_query);
        if ( searchChip != null )
            searchChip.setText(query_);
        showCourseChip(SearchProvider.findCourse(courseId_));
        updateVisibility();
    }
    private void showCourseChip(Course2 course_) {
        final Context context = getContext();
        final View view = getView();
        if ( course_ == null || context == null || view == null )
            return;
        final ChipGroup chips = view.findViewById(R.id.search_chip_group);
        // A chip already tagged with the same database id is not added a second time.
        if (chips != null && chips.findViewWithTag(course_.getDbId()) == null ) {
            chips.setVisibility(View.VISIBLE);
            addChip(chips, course_);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces every chip with the host's list; a null list leaves the group empty.
     */
    protected void fillChips(View view_, ArrayList searchChips_) {
        final Context context = getContext();
        if ( context == null )
            return;
        final ChipGroup chips = view_.findViewById(R.id.search_chip_group);
        chips.removeAllViews();
        if ( searchChips_ != null )
            for ( Object course : searchChips_)
                addChip(chips, (Course2)course);
    }
    private void addChip(ChipGroup chips_, Course2 course_) {
        final Chip chip = new Chip(chips_.getContext());
        chip.setText(course_.getCaption());
        chip.setCloseIconVisible(true);
        chip.setTag(course_.getDbId());
        chip.setOnCloseIconClickListener(onCloseIconClick);
        chip.setId(ViewCompat.generateViewId());
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text size is 20 sp.
        chip.setTextSize(2, 20.0f);
        chips_.addView(chip);
    }

    private String getQueryText() {
        final View view = getView();
        if ( view == null )
            return null;
        final Chip searchChip = view.findViewById(R.id.search_bar_query);
        return searchChip != null ? searchChip.getText().toString() : null;
    }
    /**
     * The chip leaves its group first; the host is told to remove the course only when the chip's
     * tag is a Long.
     */
    private void onChipClosed(View v_) {
        final ChipGroup chips = (ChipGroup)v_.getParent();
        chips.removeView(v_);

        final Activity context = getActivity();
        if ( context instanceof CourseFilterHost ) {
            final Object courseId = v_.getTag();
            if ( courseId instanceof Long )
                ((CourseFilterHost)context).removeCourse((Long) courseId);
        }
        updateVisibility();
    }
    /**
     * Clears both the shown text and, through the host, the stored query, so the next refresh does
     * not bring the old text back.
     */
    private void onClearClicked(View v_) {
        if ( v_ instanceof Chip )
            ((Chip)v_).setText("");

        final Activity context = getActivity();
        if ( context instanceof CourseFilterHost )
            ((CourseFilterHost)context).clearQuery();
        updateVisibility();
    }

    public void refresh() {
        refreshFromHost(getView());
    }
    private void refreshFromHost(View view_) {
        final Activity context = getActivity();
        // Without a CourseFilterHost there is nothing to show, so the whole view is hidden.
        if ( !(context instanceof CourseFilterHost) ) {
            Logger.error("CourseFilterFragment parent activity (%s) should implement IFilterable",
                    context != null ? context.getClass().getCanonicalName() : "-null-");
            view_.setVisibility(View.GONE);
            return;
        }
        final CourseFilterHost host = (CourseFilterHost)context;
        fillChips(view_, host.getChips());
        setQuery(host.getQuery());
    }
    private void updateVisibility() {
        final View view = getView();
        if ( view == null )
            return;
        final ChipGroup searchChips = view.findViewById(R.id.search_chip_group);
        final Chip searchChip = view.findViewById(R.id.search_bar_query);
        final boolean hasQuery = searchChip != null && !TextUtils.isEmpty(searchChip.getText());
        final boolean hasChips = searchChips != null && searchChips.getChildCount() > 0;

        // The filter group follows only the query, the chip group only its child count, and the
        // root view shows if either has content. Example: an empty query with one chip shows the
        // root and the chips but hides the filter group.
        filterGroup.setVisibility(hasQuery ? View.VISIBLE : View.GONE);
        if ( searchChips != null )
            searchChips.setVisibility(hasChips ? View.VISIBLE : View.GONE);

        final boolean groupVisible = hasQuery || hasChips;
        view.setVisibility(groupVisible ? View.VISIBLE : View.GONE);
    }
}
