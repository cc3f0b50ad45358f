/*
 * Edits a team's name, chip number and course in an alert dialog and passes the entered values to
 * the hosting activity, which must implement Listener. withTeam stores an existing team in the
 * fragment arguments, and onCreateDialog reads them back to prefill the fields. It also attaches
 * course suggestions built from Course2.courses and filtered by displayed title. The save button
 * is enabled only while the chip number is above zero or the name is not blank; this is checked
 * when the dialog shows and on each edit of either field. On save, the chip text is parsed to an
 * Integer, or null if it is not a number, and sent with the stored database id.
 */
package app.dialog;

import app.course.Course2;
import app.course.Team;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.log.Logger;
import ru.jallatec.tit.sfrreader.BasePermActivity;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.ReportFormatter;

public class TeamEditDialog extends DialogFragment {
    /**
     * Set in onAttach from the activity; notifyListener logs and drops the save when it is null.
     */
    Listener listener;

    /**
     * Autocomplete adapter for Course2 items, labeled with ReportFormatter titles rather than
     * their string form.
     */
    static class SuggestAdapter extends ArrayAdapter {

        private final List items;
        /**
         * A fixed copy of the starting list, so each filter pass searches every course even after
         * publishResults has replaced the shown items.
         */
        private final List allItems;
        private List matches;
        private final Context context;
        private final int resource;
        private final ReportFormatter labeler;

        SuggestAdapter(Context context, int resource, List items) {
            super(context, resource, 0, items);
            this.context = context;
            this.resource = resource;
            this.items = items;
            this.allItems = new ArrayList(items);
            matches = new ArrayList();
            labeler = new ReportFormatter(context);
        }

        @Override
        public @NonNull Filter getFilter() {
            return filter;
        }

        Filter filter = new Filter() {
            @Override
            public @NonNull
            CharSequence convertResultToString(@NonNull Object resultValue) {
                // Puts the course title, not the object's string form, into the text field when a
                // suggestion is picked.
                return labeler.getTitle((Course2)resultValue);
            }

            @Override
            protected @NonNull
            FilterResults performFiltering(CharSequence constraint) {
                // A null constraint gives empty results with count 0, and publishResults ignores
                // those.
                if (constraint != null) {
                    matches = new ArrayList();
                    // Case-insensitive substring match: typing "ab" matches the title "Crab Run".
                    String str = constraint.toString().toLowerCase();
                    for (Course2 it : (List<Course2>) allItems) {
                        if (labeler.getTitle(it).toLowerCase().contains(str)) {
                            matches.add(it);
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = matches;
                    filterResults.count = matches.size();

                    return filterResults;
                }
                else return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList rawValues = (ArrayList) results.values;
                // With no matches the previous suggestions stay, because the shown list is
                // replaced only when count is above zero.
                if (results.count > 0) {
                    clear();
                    addAll(rawValues);
                    notifyDataSetChanged();
                }
            }
        };

        @NonNull
        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View view, @NonNull ViewGroup parent) {
            // Inflates the row layout only when no recycled view is passed in.
            if(view == null){
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(resource, parent,false);
            }

            // A null item, or a row that is not a TextView, keeps whatever text the view already
            // had.
            Object item = items.get(position);
            if (item != null && view instanceof TextView)
                ((TextView)view).setText(labeler.getTitle((Course2) item));

            return view;
        }
    }

    public interface Listener {
        void onSave(Long dbId, String name, Integer number, String course);
    }

    private SuggestAdapter createAdapter(Context context) {
        // Sorts a copy so Course2.courses keeps its order. Titles are compared
        // case-sensitively.
        List<Course2> items = new ArrayList<>(Course2.courses);
        ReportFormatter labeler = new ReportFormatter(context);
        Collections.sort(items, (lhs, rhs) -> compareByLabel(labeler, lhs, rhs));
        return new SuggestAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, items);
    }

    private static int readIntOrDefault(EditText edit, int defaultValue) {
        Editable text = edit.getText();
        // Empty text, or text that is not an int such as "12a", returns defaultValue.
        try {
            if (!TextUtils.isEmpty(text))
                return Integer.parseInt(text.toString());
        } catch (NumberFormatException ignored){}

        return defaultValue;
    }

    private static boolean isBlank(EditText edit) {
        Editable text = edit.getText();
        if (text == null || TextUtils.isEmpty(text))
            return true;

        // Text made only of whitespace, such as "  ", counts as blank.
        return TextUtils.isEmpty(text.toString().trim());
    }

    private static int compareByLabel(ReportFormatter labeler, Course2 o1, Course2 o2) {
        return labeler.getTitle(o1).compareTo(labeler.getTitle(o2));
    }

    private void onPositiveClick(Long dbId, EditText nameEdit,
                                 EditText chipNumberEdit,
                                 AutoCompleteTextView courseEdit,
                                 DialogInterface dialogInterface, int i) {
        // Reads the three fields at click time, so the values passed are the ones on screen when
        // save is pressed.
        notifyListener(dbId,
                textOf(nameEdit),
                textOf(chipNumberEdit),
                textOf(courseEdit));
    }

    /**
     * Called from the show listener, once AlertDialog has created its buttons; for example, chip
     * "0" with name "  " leaves save disabled, while chip "7" enables it.
     */
    private static void updatePositiveEnabled(AlertDialog dialog, EditText chipNumberEdit,
                                              EditText nameEdit,
                                              DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
            // допускаем пустое имя, если введен номер чипа
            readIntOrDefault(chipNumberEdit, 0) > 0 || !isBlank(nameEdit));
    }

    private void notifyListener(Long dbId, String name, String number, String course) {
        if (listener == null) {
            Logger.log("team ed: null listener !!!");
            return;
        }

        // Empty or non-numeric chip text leaves chipNumber null rather than 0: "" gives null and
        // "15" gives 15.
        Integer chipNumber = null;
        try {
            chipNumber = Integer.parseInt(number);
        } catch (NumberFormatException ignored) {}

        listener.onSave(dbId, name, chipNumber, course);
    }

    private static String textOf(EditText edit) {
        return edit.getText().toString();
    }

    public TeamEditDialog withTeam(Team team) {
        // A null team leaves any existing arguments unchanged.
        if (team == null)
            return this;

        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();

        Long dbId = team.getDbId();
        // Removing dbId marks a new team, so onCreateDialog passes a null id on save.
        if (dbId != null)
            args.putLong("dbId", dbId);
        else
            args.remove("dbId");

        args.putString("name", team.getFullName());
        // A chip number of 0 or less is stored but not shown, because onCreateDialog prefills only
        // values above zero.
        args.putInt("ChipId", team.number);
        args.putString("course", team.note);
        setArguments(args);

        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails on attach if the activity cannot receive onSave.
            listener = (Listener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement TeamEdit.Listener");
        }
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) args = new Bundle();

        // containsKey decides between a stored id and null for a new team.
        final Long dbId = args.containsKey("dbId") ? args.getLong("dbId", -1) : null;

        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dlg_team_edit,null);

        EditText nameEdit = layout.findViewById(R.id.name);
        String name = args.getString("name");
        // Empty stored values leave the layout's own text in place.
        if (!TextUtils.isEmpty(name))
            nameEdit.setText(name);

        EditText chipNumberEdit = layout.findViewById(R.id.chipNumber);
        int chipNumber = args.getInt("ChipId", 0);
        if (chipNumber > 0)
            chipNumberEdit.setText(String.valueOf(chipNumber));

        final AutoCompleteTextView courseEdit = layout.findViewById(R.id.course);
        String course = args.getString("course");
        if (!TextUtils.isEmpty(course))
            courseEdit.setText(course);
        courseEdit.setAdapter(createAdapter(getActivity()));

        TextView errorLabel = layout.findViewById(R.id.error);

        // Focus is requested only on first creation, so a recreated dialog keeps its restored
        // focus.
        if (savedInstanceState == null) {
            nameEdit.requestFocus();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(R.string.team)
            .setView(layout)
                .setPositiveButton(R.string.action_save,
                        (dialog, which) -> onPositiveClick(dbId, nameEdit, chipNumberEdit, courseEdit, dialog, which))
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(true);

        final AlertDialog dialog = builder.create();
        // Sets the starting button state for prefilled values, since their setText calls ran
        // before the watchers were added.
        dialog.setOnShowListener(dialogInterface -> updatePositiveEnabled(dialog, chipNumberEdit, nameEdit, dialogInterface));
        // Asks for the keyboard to be shown when the window opens, to go with focusing the name
        // field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        TextWatcher notEmptyListener = new TextWatcher() {
            @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Same rule as updatePositiveEnabled; the error label is toggled only here, so
                    // it changes only after an edit.
                    boolean notEmpty = !isBlank(nameEdit) || readIntOrDefault(chipNumberEdit,0) > 0;
                    BasePermActivity.animateVisibility(errorLabel, !notEmpty);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(notEmpty);
                }

            @Override
                public void afterTextChanged(Editable s) {}
        };

        // The course field gets no watcher because the course never affects whether save is
        // allowed.
        chipNumberEdit.addTextChangedListener(notEmptyListener);
        nameEdit.addTextChangedListener(notEmptyListener);

        return dialog;
    }
}
