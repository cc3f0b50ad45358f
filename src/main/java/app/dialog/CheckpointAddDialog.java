/*
 * Asks for a checkpoint number, and optionally a repeat count, then reports it to the host, which
 * must implement Listener. Options travel in the arguments Bundle under the keys tag, addMulty and
 * edit. The chained setters write them and merge into any Bundle already there, so they can be
 * called in any order. The prefilled number lives in the position field instead. On the positive
 * button the inputs are parsed and either onCheckpointAdded or onCheckpointEdited is called;
 * dismissing the dialog also hides the soft keyboard.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.log.Logger;
import ru.jallatec.tit.sfrreader.R;

public class CheckpointAddDialog extends DialogFragment {

    public interface Listener {
        void onCheckpointAdded(int tag, int checkpointId, int times);

        void onCheckpointEdited(int tag, int checkpointId, boolean setArbitraryBonus, int arbitraryBonus, int arbitraryPenalty, boolean arbitraryPenaltyPercents);
    }

    Listener listener;
    int position;

    /**
     * Returns defaultVal for empty or non-numeric text such as "" or "12a"; digits beyond int
     * range also throw NumberFormatException and fall back.
     */
    private static int parseIntOr(EditText e, int defaultVal) {
        try {
            return Integer.parseInt(e.getText().toString());
        } catch (NumberFormatException ex) {
            return defaultVal;
        }
    }

    private void hideKeyboard() {
        Context context = getContext();
        if (context == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // toggleSoftInput flips the current keyboard state; with HIDE_NOT_ALWAYS a keyboard that
        // was forced open stays up.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        // tag defaults to -1 and is handed back unchanged in both listener calls.
        final int tag = args.getInt("tag", -1);
        final boolean addMulty = args.getInt("addMulty", 0) == 1;
        final boolean edit = args.getInt("edit", 0) == 1;

        Activity activity = getActivity();
        AlertDialog.Builder alDialogBuilder = new AlertDialog.Builder(activity);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.add_checkpoint_view, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(
                addMulty ? R.string.action_add_checkpoint_multiply
                        : R.string.cmd_add_checkpoint
        );

        dialogView.findViewById(R.id.times).setVisibility(
                addMulty ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.bonus).setVisibility(
                edit ? View.VISIBLE : View.GONE);

        final EditText valueInput = dialogView.findViewById(R.id.value);
        // Prefills the number with position as set by setTag, which is 0 when setTag was not
        // called.
        valueInput.setText(String.valueOf(position));
        final EditText timesInput = dialogView.findViewById(R.id.timesValue);
        // With the count field shown the keyboard offers Next to move on, otherwise Done.
        timesInput.setImeOptions(addMulty ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);

        alDialogBuilder.setTitle(R.string.action_add_checkpoint)
                .setView(dialogView)
                .setPositiveButton(edit ? R.string.act_choose : R.string.dialog_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (listener == null) {
                            Logger.error("cp edit null listener !!!");
                            return;
                        }

                        // An empty or unparsable number becomes 32; count stays 1 unless the times
                        // field is shown, and then an unparsable count also falls back to 1.
                        int number = parseIntOr(valueInput, 32);
                        int count = 1;
                        if (addMulty) {
                            count = parseIntOr(timesInput, 1);
                        }
                        if (edit) {
                            // Editing reports no bonus or penalty: setArbitraryBonus false and all
                            // amounts zero.
                            listener.onCheckpointEdited(tag, number, false, 0, 0, false);
                        } else {
                            listener.onCheckpointAdded(tag, number, count);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .setCancelable(true);

        AlertDialog dialog = alDialogBuilder.create();
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard when the dialog appears; hideKeyboard in
        // onDismiss is its counterpart.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    public CheckpointAddDialog setAddMultiple(boolean val) {
        Bundle args = getArguments();
        if (args == null) args = new Bundle();
        args.putInt("addMulty", val ? 1 : 0);
        setArguments(args);
        return this;
    }

    /**
     * position is kept only in the field, while tag goes into the arguments Bundle.
     */
    public CheckpointAddDialog setTag(int position, int tag) {
        this.position = position;
        Bundle args = getArguments();
        if (args == null) args = new Bundle();
        args.putInt("tag", tag);
        setArguments(args);
        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        hideKeyboard();
        super.onDismiss(dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Throws ClassCastException if the host context does not implement Listener, so
            // listener is non-null once attach succeeds.
            this.listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement CheckpointAdd.Listener");
        }

    }
}
