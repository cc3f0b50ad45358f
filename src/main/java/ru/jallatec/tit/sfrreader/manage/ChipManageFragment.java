/*
 * Manages one chip-programming tab where the user types a tag number. canProcess checks that the
 * number lies between 1 and the request's sector count, and createCommand turns it into a
 * decrement command. After the host reports success, showResult writes a scan-log entry, shows the
 * export button and can bump the number for the next chip. The typed number is kept under the key
 * numTag in two places: the instance-state bundle and the SharedPreferences editor passed to
 * saveState. restoreState reads the preference back into savedTag, which onCreateView uses when
 * there is no bundle.
 */
package ru.jallatec.tit.sfrreader.manage;

import app.log.Logger;

import app.course.ScanDatabase;
import app.nfc.CommandProvider;
import app.util.ClickPreventer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.jallatec.tit.sfrreader.BasePermActivity;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;

public class ChipManageFragment  extends Fragment implements ManageActivity.ManageTab {
    EditText tagInput;
    FloatingActionButton fab;
    CheckBox incrementCheck;
    CheckBox optionCheck;
    TextView statusText;
    /**
     * Set by createCommand; when the license reports debug, showResult subtracts it from the
     * current time to show the elapsed milliseconds.
     */
    Long startTime;
    /**
     * Filled by restoreState and read only in onCreateView, so it takes effect only if
     * restoreState runs before the view is built.
     */
    String savedTag;
    /**
     * Used by onExportClick so that repeated taps on the export button are filtered under one key.
     */
    private final ClickPreventer clickGuard = new ClickPreventer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manage_chip, container, false);
        tagInput = v.findViewById(R.id.chip_manage_tag_info);
        incrementCheck = v.findViewById(R.id.check_increment_tag);
        optionCheck = v.findViewById(R.id.check_option_rewrite);
        statusText = v.findViewById(R.id.text_status_result);
        statusText.setVisibility(View.INVISIBLE);
        Logger.debug("restore state: " + (savedInstanceState != null));
        // A bundle from a recreated fragment wins over the preference value; an empty string in
        // the bundle leaves the field as inflated.
        if ( savedInstanceState != null ) {
            final String nTag = savedInstanceState.getString("numTag");
            Logger.debug("restore state:  nTag: " + (nTag != null));
            if ( !TextUtils.isEmpty(nTag) )
                tagInput.setText(nTag);
        }
        else if ( !"".equals(savedTag) )
            tagInput.setText(savedTag);
        final Activity context = getActivity();
        fab = v.findViewById(R.id.fab_export_log);
        // The export button starts hidden unless the host is a ManageActivity that already has
        // recent chips; showResult animates it into view after a successful write.
        fab.setVisibility(context instanceof ManageActivity &&
                ((ManageActivity)context).hasRecentChips() ? View.VISIBLE : View.GONE);
        fab.setOnClickListener(v1 -> onExportClick()) ;
        return v;
    }
    @Override public void onDetach() {
        Logger.debug("detach: " + (tagInput != null));
        super.onDetach();
    }
    @Override public void onSaveInstanceState(Bundle outState) {
        if ( tagInput != null )
            outState.putString("numTag",  tagInput.getText().toString());
        Logger.debug("save state: " + (tagInput != null));
        super.onSaveInstanceState(outState);
    }

    @Override public void onStop() {
        Logger.debug("on stop: " + (tagInput != null));
        super.onStop();
    }

    /**
     * Empty or non-numeric text gives -1, which canProcess rejects because it requires a value
     * above zero.
     */
    private int readTagNumber() {
        try {
            return Integer.parseInt( tagInput.getText().toString() );
        } catch (NumberFormatException ignore) {
            return -1;
        }
    }
    private void onExportClick() {
        final Activity activity = getActivity();
        // Export runs only when the host is a ManageActivity and preventRepeat returns false for
        // this key.
        if ( activity instanceof ManageActivity && !clickGuard.preventRepeat("export chip logs") )
            ((ManageActivity)activity).exportChipLog();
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

    @Override public boolean canProcess(ManageActivity.ChipCommands manageRequest) {
        final Activity context = getActivity();
        // Refuses when there is no activity or when TeamsListActivity.checkBlocked reports a
        // block, before the input is read at all.
        if ( context == null || TeamsListActivity.checkBlocked(context, context.findViewById(R.id.fab_add_team)) )
            return false;
        if ( tagInput == null ) {
            Logger.error("chipManage::checkValid on detached? fragment");
            return false;
        }
        final int nTag = readTagNumber();
        // The valid range is 1 to the sector count inclusive: with 16 sectors, 16 passes, while 0,
        // 17 and an unparsable -1 all fail with the error toast.
        if ( nTag > 0 && nTag <= manageRequest.getSectorCount() )
            return true;
        showToast(getString(R.string.format_chip_manage_error, manageRequest.getSectorCount()), true);
        return false;
    }
    @Override public CommandProvider createCommand(ManageActivity.ChipCommands manageRequest) {
        if ( tagInput == null )
            return null;
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.text_hint_android13);
        startTime = System.currentTimeMillis();
        return manageRequest.commandDecrement(readTagNumber());
    }

    @Override public void showStatus(String status_) {
        showStatusText(status_);
    }

    @Override public void saveState(SharedPreferences.Editor data_) {
        if ( tagInput != null )
            data_.putString("numTag", tagInput.getText().toString());
    }

    @Override public void showError(String error_, boolean byUser_) {
        if ( getActivity() == null )
            Logger.debug("no context on error");
        // The outcome label is set before the view checks, so it is recorded even when the
        // fragment is no longer added.
        BasePermActivity.setLicenseName("chip program fail");
        if ( statusText == null || !isAdded() )
            return;
        statusText.setVisibility(View.INVISIBLE);
        // Errors not caused by the user show the generic unknown-error text in a short toast; user
        // errors show their own text in a long toast.
        showToast(!byUser_ ? getString(R.string.text_chip_manage_unknown) : error_, byUser_);
    }

    @Override public void showResult(String status_, CommandProvider provider_) {
        BasePermActivity.setLicenseName("chip program ok");
        if (statusText == null)
            return;
        statusText.setVisibility(View.INVISIBLE);
        // Example: createCommand at 1000 ms and the result at 1250 ms shows total: 250 ms.
        if ( TeamsListActivity.license.isDebug() && startTime != null ) {
            final long endTime = System.currentTimeMillis();
            showStatusText(String.format("total: %d ms", endTime - startTime));
        }
        // The log entry stores the tag number and the current time in whole epoch seconds, cast to
        // int.
        ScanDatabase.getInstance().saveLogEntry(readTagNumber(), null, (int)(System.currentTimeMillis() / 1000));
        BasePermActivity.animateVisibility(fab, true);

        // With increment checked, 7 becomes 8, ready for the next chip; text that is not a number
        // is left unchanged.
        if ( incrementCheck.isChecked() ) {
            try {
                final int i = Integer.parseInt(tagInput.getText().toString());
                tagInput.setText( Integer.toString(i + 1) );
            } catch (NumberFormatException ignore) {
            }
        }
        final Context ctx = getContext();
        if ( ctx != null )
            BasePermActivity.showMessage(ctx, ctx.getString(R.string.text_chip_manage_success), Toast.LENGTH_LONG);
    }

    @Override public void restoreState(SharedPreferences data_) {
        savedTag = data_.getString("numTag", "");
    }

    /**
     * This tab has no progress controls, so the call is ignored.
     */
    @Override public void setProgressVisible(boolean visible) {
    }
}
