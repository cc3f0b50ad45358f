/*
 * Lets the user pick a sort mode and a direction with two radio groups, and hands the choice to
 * the host activity via Listener. Modes are integer codes 1 to 6: radioIdForSort maps them to
 * radio ids and sortForRadioId maps them back. The initial mode and direction, and whether three
 * extra options are hidden, are fields set by chained setters before the dialog is shown.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import app.log.Logger;
import ru.jallatec.tit.sfrreader.R;

public class SortDialog extends DialogFragment {

    public interface Listener {
        void onSortChosen(int sortMode, boolean  reverse);
    }

    private int sortMode;
    private boolean descending;
    private boolean hideExtra = false;

    /**
     * Unknown codes fall back to the code-order button, so a value such as 0 preselects
     * sort_in_code.
     */
    private static int radioIdForSort(int sort) {
        if (sort == 1) return R.id.sort_in_code;
        if (sort == 3) return R.id.sort_in_time;
        if (sort == 2) return R.id.sort_in_time_indiv;
        if (sort == 5) return R.id.sort_in_livetime;
        if (sort == 6) return R.id.sort_in_group;
        if (sort == 4) return R.id.sort_in_penalty;

        return R.id.sort_in_code;
    }

    private void onSortConfirmed(RadioGroup sortGroup, RadioGroup orderGroup, DialogInterface dialog, int which) {
        // If the activity does not implement Listener the cast fails and is logged, and the choice
        // is dropped. The reverse flag is true only when the reverse button is checked.
        try {
            ((Listener) getActivity()).onSortChosen(sortForRadioId(
                    sortGroup.getCheckedRadioButtonId()),
                    orderGroup.getCheckedRadioButtonId() == R.id.reverse);
        } catch (ClassCastException e) {
            Logger.debug("ChooseSort activity cast error!!! ");
        }
    }

    /**
     * Inverse of radioIdForSort: mode 3 selects sort_in_time, which maps back to 3. An id outside
     * the group, including -1 when nothing is checked, gives 1.
     */
    private static int sortForRadioId(int radioId) {
        if (radioId == R.id.sort_in_code) return 1;
        if (radioId == R.id.sort_in_time) return 3;
        if (radioId == R.id.sort_in_time_indiv) return 2;
        if (radioId == R.id.sort_in_livetime) return 5;
        if (radioId == R.id.sort_in_group) return 6;
        if (radioId == R.id.sort_in_penalty) return 4;

        return 1;
    }

    /**
     * Only stores the values; they take effect when onCreateDialog checks the matching buttons.
     */
    public SortDialog setSort(int sortMode, boolean reversed) {
        this.sortMode = sortMode;
        this.descending = reversed;
        return this;
    }

    public SortDialog setHideExtra(boolean hide) {
        this.hideExtra = hide;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Activity activity = getActivity();
        AlertDialog.Builder alDialogBuilder = new AlertDialog.Builder(activity);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_view_choose_sort, null);

        final RadioGroup sortGroup = dialogView.findViewById(R.id.sort);
        final RadioGroup orderGroup = dialogView.findViewById(R.id.order);

        // hideExtra removes the penalty, group and live-time options from the layout without
        // leaving gaps.
        int indivHideVis = hideExtra ? View.GONE : View.VISIBLE;
        dialogView.findViewById(R.id.sort_in_penalty).setVisibility(indivHideVis);
        dialogView.findViewById(R.id.sort_in_group).setVisibility(indivHideVis);
        dialogView.findViewById(R.id.sort_in_livetime).setVisibility(indivHideVis);

        ((RadioButton) dialogView.findViewById(radioIdForSort(sortMode)))
                .setChecked(true);
        ((RadioButton) dialogView.findViewById(descending? R.id.reverse : R.id.direct))
                .setChecked(true);

        alDialogBuilder.setTitle(R.string.title_sorting)
                .setView(dialogView)
                .setPositiveButton(R.string.act_choose, (dialog, which) -> onSortConfirmed(sortGroup, orderGroup, dialog, which))
                .setNegativeButton(R.string.dialog_cancel, null)
                .setCancelable(true);
        return alDialogBuilder.create();
    }
}
