/*
 * Builds the About dialog from a layout. It fills in a fixed version string and the current
 * license name and state, read from a static field and a helper of the teams list activity. It
 * shows a new-version link only when an update is flagged. A share button opens the system chooser
 * with a plain-text message about the app.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.jallatec.tit.sfrreader.License;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;

public class AboutDialog extends DialogFragment {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Activity act = getActivity();
        AlertDialog.Builder alDialogBuilder = new AlertDialog.Builder(act);
        // Inflated with a null parent because the AlertDialog, not a container view, hosts this
        // layout.
        View dialogView = act.getLayoutInflater().inflate(R.layout.app_about_view, null);

        TextView versionTextView = dialogView.findViewById(R.id.textVersion);
        versionTextView.setText("0.8.19");

        TextView licenseNameView = dialogView.findViewById(R.id.textLicenseName);
        // Read when the dialog is built, so license must already be set; getName is called on it
        // without a null check.
        License license = TeamsListActivity.license;
        licenseNameView.setText(license.getName());

        TextView licenseStateView = dialogView.findViewById(R.id.textLicenseState);
        licenseStateView.setText(TeamsListActivity.describeLicense(act));

        TextView newVersionView = dialogView.findViewById(R.id.textNewVersion);
        // LinkMovementMethod makes links in these texts respond to taps; without it they would
        // render but not open.
        newVersionView.setMovementMethod(LinkMovementMethod.getInstance());
        boolean newVersionAvailable = TeamsListActivity.updateAvailable;
        // GONE rather than INVISIBLE, so the layout leaves no gap when no update is flagged.
        newVersionView.setVisibility(newVersionAvailable ? View.VISIBLE : View.GONE);

        TextView licenseTextView = dialogView.findViewById(R.id.textLicense);
        licenseTextView.setMovementMethod(LinkMovementMethod.getInstance());

        alDialogBuilder.setTitle(R.string.action_about)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_ok, null)
                .setNegativeButton(R.string.share, (dialog, which) -> shareText(dialog, which))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true);

        return alDialogBuilder.create();
    }

    private void shareText(DialogInterface dialog, int which) {
            // Any exception from starting the chooser, for example when no app handles
            // ACTION_SEND, is caught and ignored, so the dialog simply closes.
            try {
                startActivity(Intent.createChooser((new Intent(Intent.ACTION_SEND)).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.text_about_share, getString(R.string.app_name), getString(R.string.app_fullName))), getString(R.string.share)));
            } catch (Exception e) {
            }
    }

}
