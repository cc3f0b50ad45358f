/*
 * Collects a team name, suggesting existing teams as the user types, and lets the user pick a
 * course and, when asked, an auto flag before reporting to the host activity through Listener.
 * Chained setters put tag, course id and the ask/autoSuggest flags into the arguments Bundle,
 * while the initial name sits in a field. onCreateDialog wires a filtering suggestion adapter, a
 * course spinner whose first entry means no course, and a checkbox. Picking a suggestion can
 * submit and close at once, otherwise the positive button submits. Both paths end in submit, which
 * passes the text, tag, optional flag and optional course database id to onNameSubmitted.
 */
package app.dialog;

import app.course.Team;
import app.course.Course2;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.log.Logger;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.ReportFormatter;

/**
 * Name entry with suggestions from Team.teams, an optional course spinner and an optional
 * auto-suggest checkbox.
 */
public class NameEditDialog extends DialogFragment {

    public interface Listener {
        void onNameSubmitted(String name, long tag, Boolean supaAuto, Long course);
    }

    Listener listener;
    String name;
    /**
     * Spinner position, where 0 is the no-course entry; onCreateDialog first uses it as a course
     * index while computing the initial selection.
     */
    Integer selectedIndex;

    static class SuggestAdapter extends ArrayAdapter {
        private final List items;
        private final int resource;
        private final List allItems;
        private final Context context;
        /**
         * Holds the latest filter result; each performFiltering call replaces it with a new list.
         */
        private List matches;

        SuggestAdapter(Context context, int resource, List items) {

            super(context, resource, 0, items);
            this.context = context;
            this.resource = resource;
            this.items = items;
            // A full copy is kept so every filter pass searches all teams, even after items has
            // been narrowed.
            allItems = new ArrayList(items);
            matches = new ArrayList();
        }

        Filter filter = new Filter() {

            // Gives the text written into the input when a suggestion is picked.
            @Override
            public String convertResultToString(Object resultValue) {
                return ((Team) resultValue).getFullName();
            }

            // подстрока в полном названии без учёта регистра
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint yields empty results with count 0, which publishResults treats
                // as no change.
                if (constraint == null) return new FilterResults();

                matches = new ArrayList();
                String constraintStr = constraint.toString().toLowerCase();

                for (Team item : (List<Team>) allItems) {
                    if (item.getFullName().toLowerCase().contains(constraintStr)) matches.add(item);
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = matches;
                filterResults.count = matches.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<Team> filterList = (ArrayList<Team>) results.values;
                // With no matches the adapter keeps its previous list rather than emptying, so the
                // dropdown shows the last non-empty result. clear and add act on the list passed
                // to the constructor, the same one getView reads.
                if (results.count > 0) {
                    clear();
                    for (Team team : filterList) add(team);
                    notifyDataSetChanged();
                }
            }

        };

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(resource, parent, false);
            }

            // Reads from items, the list publishResults rewrites, so positions match the filtered
            // dropdown.
            Team item = (Team) items.get(position);
            if (item != null && view instanceof TextView) {
                ((TextView) view).setText(item.getFullName());
            }

            return view;
        }


    }

    private SuggestAdapter createSuggestAdapter() {
        Context context = getActivity();

        // Sorts a copy so Team.teams keeps its order; compareTo here is case-sensitive.
        ArrayList<Team> list = new ArrayList<>(Team.teams);
        Collections.sort(list, (p1, p2) -> compareByName(p1, p2));

        return new SuggestAdapter(context, android.R.layout.simple_dropdown_item_1line, list);
    }

    private SpinnerAdapter createCourseAdapter() {
        ReportFormatter formatter = new ReportFormatter(getActivity());
        // Index 0 holds the no-course label and course i sits at position i + 1, hence the
        // capacity of count plus one.
        ArrayList<String> list = new ArrayList<>(Course2.count() + 1);
        list.add(getString(R.string.no_course));

        for (Course2 course : Course2.courses) {
            list.add(formatter.getTitle(course));
        }
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        return adapter;
    }

    private static int compareByName(Team p1, Team p2) {
        return p1.getFullName().compareTo(p2.getFullName());
    }

    private void onConfirmed(AutoCompleteTextView nameInput, long tag, boolean ask, CheckBox autoSuggest, DialogInterface dialog, int which) {
        // Spinner position minus one gives the course index, so position 0, the no-course entry,
        // becomes -1. closeDialog is false here because the AlertDialog button dismisses on its
        // own.
        submit(nameInput, false, tag, ask, autoSuggest.isChecked(), Course2.getByIndex(selectedIndex - 1));
    }

    private void submit(EditText nameInput, boolean closeDialog, long tag, boolean ask, boolean autoSuggest, Course2 course) {
        Listener l = listener;
        if (l != null) {
            String name = nameInput.getText().toString();
            if (closeDialog) dismiss();
            // The flag is null unless the checkbox was asked for, and the course id is null when
            // no course is given.
            l.onNameSubmitted(name, tag, ask ? autoSuggest : null, course != null ? course.getDbId() : null);
        } else {
            Logger.error("null listener !!!");
        }
    }

    public NameEditDialog setCourse(Long course) {
        Bundle args = getArguments();
        if (args == null) args = new Bundle();
        // Passing null removes the key, so onCreateDialog sees no stored course.
        if (course != null)  args.putLong("course", course);
        else args.remove("course");
        setArguments(args);
        return this;
    }

    public NameEditDialog setAutoSuggest(boolean enabled) {
        Bundle args = getArguments();
        if (args == null) args = new Bundle();
        // ask marks that the checkbox should be shown; autoSuggest is its initial checked state.
        args.putInt("ask", 1);
        args.putInt("autoSuggest", enabled ? 1 : 0);
        setArguments(args);

        return this;
    }

    public NameEditDialog setNameAndTag(String name, long tag) {
        this.name = name;
        Bundle args = getArguments();
        if (args == null) args = new Bundle();
        args.putLong("tag", tag);
        setArguments(args);

        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement NameEdit.Listener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        // tag defaults to -1 when setNameAndTag was not called.
        final long tag = args.getLong("tag", -1);
        final boolean askReturning = args.getInt("ask", 0) == 1;
        final boolean autoSuggest = args.getInt("autoSuggest", 0) == 1;

        Activity activity = getActivity();
        AlertDialog.Builder alDialogBuilder = new AlertDialog.Builder(activity);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_setname_view, null);
        final AutoCompleteTextView nameInput = dialogView.findViewById(R.id.name);
        if (name != null) {
            nameInput.setText(name);
            // Selecting the prefilled name lets the first keystroke replace it.
            nameInput.selectAll();
        }

        final SuggestAdapter adapter = createSuggestAdapter();

        nameInput.setAdapter(adapter);

        final int countCourses = Course2.count();
        final boolean hasCourses = countCourses > 0;
        final Spinner spinner = dialogView.findViewById(R.id.course);
        // With no courses the spinner and its label are hidden, and the no-course entry stays
        // selected.
        spinner.setVisibility(hasCourses ? View.VISIBLE : View.GONE);
        SpinnerAdapter courseAdapter = createCourseAdapter();
        spinner.setAdapter(courseAdapter);

        Long course = null;
        if (args.containsKey("course")) course = args.getLong("course");
        // Counts courses until the first one whose database id equals the stored course, where two
        // nulls count as equal; with no match selectedIndex ends at the course count.
        selectedIndex = 0;
        for (Course2 c : Course2.courses){
            if (Objects.equals(c.getDbId(), course)) break;
            selectedIndex++;
        }
        // Shifts by one for the no-course entry and wraps a miss to 0. With 3 courses, a match at
        // index 1 selects position 2, and no match gives (3 + 1) % 4 = 0.
        spinner.setSelection((selectedIndex +1)%(countCourses+ 1));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // From here on selectedIndex holds a spinner position, which onConfirmed converts
                // back to a course index.
                selectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        dialogView.findViewById(R.id.label_course).setVisibility(hasCourses ? View.VISIBLE : View.GONE);

        final CheckBox supaAuto = dialogView.findViewById(R.id.supaAuto);
        // Shown only when setAutoSuggest was called.
        supaAuto.setVisibility(askReturning ? View.VISIBLE : View.GONE);
        supaAuto.setChecked(autoSuggest);

        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                Object obj = adapterView.getItemAtPosition(index);
                Course2 resultCourse = null;
                if (obj instanceof Team) {
                    // The picked team's note is looked up as a course code.
                    resultCourse = Course2.findByCode(((Team) obj).note);
                }
                // If no course is found and there is at most one course, index 0 is used. If the
                // result is still null nothing is submitted, and the picked name stays in the
                // input for the positive button.
                if (resultCourse == null && countCourses <= 1) resultCourse = Course2.getByIndex(0);
                if (resultCourse != null)
                    submit(nameInput, true, tag, askReturning, supaAuto.isChecked(), resultCourse);
            }
        });

        alDialogBuilder.setTitle(R.string.namedialog_title)
                .setView(dialogView)
                .setPositiveButton(R.string.act_choose, (dialogInterface, i) -> onConfirmed(nameInput, tag, askReturning, supaAuto, dialogInterface, i))
                .setNegativeButton(R.string.dialog_cancel, null)
                .setCancelable(true);
        // Opens the keyboard as soon as the dialog shows.
        AlertDialog dialog = alDialogBuilder.create();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

}
