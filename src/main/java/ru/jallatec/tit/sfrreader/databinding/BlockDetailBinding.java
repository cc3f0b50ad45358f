/*
 * Finds the block form's views once in the constructor and hooks a text watcher to six edit
 * fields, each passing the whole text to one Course setter. setBlock stores the block and fills
 * the form at once through executePendingBindings. The binding flag, set during that fill, keeps
 * the watchers from writing the block's own values back into it. The type spinner, mass start
 * switch and buttons get no listener here, so their changes are not written back by this class.
 */
package ru.jallatec.tit.sfrreader.databinding;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.course.Course;
import ru.jallatec.tit.sfrreader.R;

/**
 * Binds a block (app.course.Course) to R.layout.block_detail: the block's values go into the form
 * on executePendingBindings, and each edit is written back through the block's setter.
 */
public class BlockDetailBinding extends ViewDataBinding {
    public final View contentView;
    public final Spinner typeSpinner;
    public final EditText captionEdit;
    public final EditText baseLastEdit;
    public final View rogaineGroup;
    public final EditText graceTimeEdit;
    public final EditText pointPerMinEdit;
    public final View nonDirectGroup;
    public final EditText nonDirectLastEdit;
    public final View choiceGroup;
    public final EditText maxCpEdit;
    public final View massStartGroup;
    public final CompoundButton massStartSwitch;
    public final View massStartTimeGroup;
    public final TextView massStartText;
    public final View massDateButton;
    public final View massTimeButton;
    public final TextView summaryText;
    public final RecyclerView checkpointList;

    /**
     * Gets the raw field text; any parsing is left to the Course setter.
     */
    private interface Setter {
        void set(Course block, String text);
    }

    /**
     * Null until setBlock; while it is null the watchers write nothing and executePendingBindings
     * leaves the form as it is.
     */
    private Course block;
    /** set while the block's values are put into the form, so the watchers don't write them back */
    private boolean binding;

    public BlockDetailBinding(DataBindingComponent component, View root) {
        super(component, root);
        contentView = root.findViewById(R.id.content_view);
        typeSpinner = root.findViewById(R.id.type_spinner);
        captionEdit = root.findViewById(R.id.caption_edit);
        baseLastEdit = root.findViewById(R.id.base_last_edit);
        rogaineGroup = root.findViewById(R.id.rogaine_group);
        graceTimeEdit = root.findViewById(R.id.grace_time_edit);
        pointPerMinEdit = root.findViewById(R.id.point_per_min_edit);
        nonDirectGroup = root.findViewById(R.id.non_direct_group);
        nonDirectLastEdit = root.findViewById(R.id.non_direct_last_edit);
        choiceGroup = root.findViewById(R.id.choice_group);
        maxCpEdit = root.findViewById(R.id.max_cp_edit);
        massStartGroup = root.findViewById(R.id.mass_start_group);
        massStartSwitch = root.findViewById(R.id.mass_start_switch);
        massStartTimeGroup = root.findViewById(R.id.mass_start_time_group);
        massStartText = root.findViewById(R.id.mass_start_text);
        massDateButton = root.findViewById(R.id.mass_date_button);
        massTimeButton = root.findViewById(R.id.mass_time_button);
        summaryText = root.findViewById(R.id.summary_text);
        checkpointList = root.findViewById(R.id.checkpoint_list);

        // baseLastEdit writes through setMaxTime and nonDirectLastEdit through setMinCp, matching
        // the getters that executePendingBindings reads back into them.
        writeBack(captionEdit, Course::setCaption);
        writeBack(baseLastEdit, Course::setMaxTime);
        writeBack(graceTimeEdit, Course::setGraceTime);
        writeBack(pointPerMinEdit, Course::setPointPerMin);
        writeBack(nonDirectLastEdit, Course::setMinCp);
        writeBack(maxCpEdit, Course::setMaxCp);
    }

    private void writeBack(EditText edit, Setter setter) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, so each keystroke sets the block from the field's full
                // current text.
                if (block != null && !binding) setter.set(block, s.toString());
            }
        });
    }

    /**
     * Skipping an equal text also keeps that field's watcher from firing for a change that changes
     * nothing.
     */
    private static void setText(TextView view, String text) {
        // an unchanged text is not set again, so the cursor stays where the user types
        if (!TextUtils.equals(view.getText(), text)) view.setText(text);
    }

    public void setBlock(Course block) {
        this.block = block;
        // Calls the override below directly, so the fields show the new block right away.
        executePendingBindings();
    }

    @Override
    public void executePendingBindings() {
        if (block == null) return;
        // The finally block resets the flag even if a getter throws; a flag left set would stop
        // every later edit from reaching the block.
        binding = true;
        try {
            setText(captionEdit, block.getCaption());
            setText(baseLastEdit, block.getMaxTimeText());
            setText(graceTimeEdit, block.getGraceTimeText());
            setText(pointPerMinEdit, block.getPointPerMinText());
            setText(nonDirectLastEdit, block.getMinCpText());
            setText(maxCpEdit, block.getMaxCpText());
            // The switch has no listener in this class, so setting it here writes nothing back.
            massStartSwitch.setChecked(block.isMassStartActive());
            setText(massStartText, block.getMassStartText());
        } finally {
            binding = false;
        }
    }
}
