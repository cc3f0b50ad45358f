/*
 * Drives a test tab where a radio group picks one fixed chip operation: a block write with
 * argument 1, 10 or 40, or a read of block 0 to 3. canProcess checks that a button is checked. It
 * also calls createCommand once, to check that ChipCommands supports the choice, before the host
 * calls createCommand again for the real command. createCommand starts the timer that showResult
 * uses, when the license reports debug, to print the elapsed time and the end clock time. The tab
 * keeps nothing between sessions, so saveState and restoreState do nothing.
 */
package ru.jallatec.tit.sfrreader.manage;

import app.log.Logger;

import app.nfc.CommandProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.jallatec.tit.sfrreader.BasePermActivity;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;

/**
 * Test-mode page. Each checked radio button maps to one fixed block read or write command on the
 * ChipCommands.
 */
public class ModeManageFragment  extends Fragment implements ManageActivity.ManageTab {
    TextView statusText;
    RadioGroup modeGroup;
    /**
     * Reset by every createCommand call, including the trial call made by canProcess.
     */
    Long startTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manage_mode, container, false);

        modeGroup = v.findViewById(R.id.radio_mode_group);
        statusText = v.findViewById(R.id.text_status_result);
        statusText.setVisibility(View.INVISIBLE);
        return v;
    }
    @Override public void onDetach() {
        super.onDetach();
    }

    private void showStatusText(String text_) {
        if ( statusText == null )
            return;
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(text_);
    }
    private void showToast(String message, boolean isError) {
        final Context context = getContext();
        if ( context != null )
            Toast.makeText(context, message, isError ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @Override public void saveState(SharedPreferences.Editor data_) {
    }

    @Override public void showError(String error_, boolean byUser_) {
        if ( getActivity() == null )
            Logger.debug("no context on error");
        // Returns once no toast can be shown; errors not caused by the user swap in the generic
        // unknown-error text.
        if ( statusText == null || !isAdded() )
            return;
        statusText.setVisibility(View.INVISIBLE);
        showToast(!byUser_ ? getString(R.string.text_chip_manage_unknown) : error_, byUser_);
    }

    @Override public void showResult(String status_, CommandProvider provider_) {
        if (statusText == null)
            return;
        statusText.setVisibility(View.INVISIBLE);
        if ( TeamsListActivity.license.isDebug() && startTime != null ) {
            // Example: 250 ms after the start, with status OK, the text is total: 250 ms, then OK,
            // then a clock time such as 14:05:09.123 followed by end.
            final Calendar calendar = new GregorianCalendar();
            final long endTime = calendar.getTimeInMillis();
            showStatusText(String.format("total: %d ms\n%s\n%tH:%tM:%tS.%tL end",
                    endTime - startTime, status_, calendar, calendar, calendar, calendar));
        }

        final Context ctx = getContext();
        if ( ctx != null )
            BasePermActivity.showMessage(ctx, ctx.getString(R.string.text_chip_manage_success), Toast.LENGTH_LONG);
    }

    @Override public void restoreState(SharedPreferences data_) {
    }

    /**
     * Only the four read buttons follow the flag: they are enabled when visible is true and
     * disabled otherwise, while the write buttons keep their state.
     */
    @Override public void setProgressVisible(boolean visible) {
        if ( modeGroup == null )
            return;
        modeGroup.findViewById(R.id.radio_mode_read).setEnabled(visible);
        modeGroup.findViewById(R.id.radio_mode_read2).setEnabled(visible);
        modeGroup.findViewById(R.id.radio_mode_read3).setEnabled(visible);
        modeGroup.findViewById(R.id.radio_mode_read4).setEnabled(visible);
    }

    @Override public boolean canProcess(ManageActivity.ChipCommands manageRequest) {
        if ( getActivity() == null )
            return false;
        final int description;
        // -1 is the RadioGroup value for no checked button.
        if ( modeGroup == null || modeGroup.getCheckedRadioButtonId() == -1 )
            description = R.string.text_mode_error_no_mode_selected;
        else {
            try {
                // The built command is thrown away; this call only lets an
                // UnsupportedOperationException from ChipCommands surface before the real run. It
                // also shows the hint text and resets startTime.
                createCommand(manageRequest);
                return true;
            }
            catch (UnsupportedOperationException ignore) {
                description = R.string.text_mode_error_unsupported_command;
            }
        }
        showToast(getString(description), true);
        return false;
    }

    @Override public CommandProvider createCommand(ManageActivity.ChipCommands manageRequest) {
        if (this.modeGroup == null)
            return null;
        // The hint stays visible until showResult or showError hides it.
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.text_hint_android13);
        startTime = System.currentTimeMillis();
        final int checkedId = modeGroup.getCheckedRadioButtonId();
        if ( checkedId == R.id.radio_mode_write )
            return manageRequest.commandWriteBlock(1);
        if ( checkedId == R.id.radio_mode_write2 )
            return manageRequest.commandWriteBlock(10);
        if ( checkedId == R.id.radio_mode_write3 )
            return manageRequest.commandWriteBlock(40);
        if ( checkedId == R.id.radio_mode_read )
            return manageRequest.commandReadBlock(0);
        if ( checkedId == R.id.radio_mode_read2 )
            return manageRequest.commandReadBlock(1);
        if ( checkedId == R.id.radio_mode_read3 )
            return manageRequest.commandReadBlock(2);
        // Any other id, the fourth read button included, reads block 3; an unchecked group would
        // land here too, but canProcess rejects that case first.
        return manageRequest.commandReadBlock(3);
    }

    @Override public void showStatus(String status_) {
        showStatusText(status_);
    }
}
