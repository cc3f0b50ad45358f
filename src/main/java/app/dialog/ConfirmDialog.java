/*
 * Shows a yes/no confirmation whose message, optional title, positive label, integer code and long
 * tag come from the arguments Bundle. On confirm it calls onConfirmed(code, tag) on the host
 * context, which must implement Listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.log.Logger;
import ru.jallatec.tit.sfrreader.R;

public class ConfirmDialog extends DialogFragment {

    public interface Listener {
        void onConfirmed(int code, long tag);
    }

    Listener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        final int code = args.getInt("code", 0);
        // code and tag both default to 0 and are passed back unchanged to onConfirmed.
        final long tag = args.getLong("tag", 0);

        // Falls back to the dialog_yes label when no positive label was stored.
        int positive = args.getInt("positive", R.string.dialog_yes);
        final AlertDialog.Builder aDB = new AlertDialog.Builder(getActivity())
                .setMessage(args.getString("message"))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    // Belongs to this one button listener; it is set only once a listener is
                    // found, so a click that found no listener does not block a later one.
                    boolean preventDoubleClick = false;

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // защита от повторного срабатывания кнопки
                        if (preventDoubleClick) return;
                        Listener listener = ConfirmDialog.this.listener;
                        if (listener != null) {
                            preventDoubleClick = true;
                            listener.onConfirmed(code, tag);
                        } else {
                            Logger.error("null listener !!!");
                        }
                    }
                });

        // A null click listener on the negative button just dismisses without notifying the host.
        aDB.setNegativeButton(R.string.dialog_no, null);
        String title = args.getString("title");
        // A null or empty title leaves the dialog without title text.
        if (title != null && !"".equals(title)) {
            aDB.setTitle(title);
        }

        return aDB.create();
    }

    /**
     * Replaces the whole arguments Bundle, so it must run before setPositiveButton and setTitle,
     * or their values are lost. action labels the positive button, the one that confirms.
     */
    public ConfirmDialog newInstance(final int code, final String message, final int action, final long tag) {
        Bundle args = new Bundle();
        args.putInt("code", code);
        args.putLong("tag", tag);
        args.putString("message", message);
        args.putInt("positive", action);
        setArguments(args);

        return this;
    }

    public ConfirmDialog setPositiveButton(int text) {
        Bundle args = getArguments();
        if (args == null) args = new Bundle();
        args.putInt("positive", text);
        setArguments(args);
        return this;
    }

    public ConfirmDialog setTitle(String title) {
        Bundle args = getArguments();
        if (args == null) args = new Bundle();
        args.putString("title", title);
        setArguments(args);
        return this;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        try {
            // A host that does not implement Listener makes attach throw instead of leaving
            // listener null.
            this.listener = (Listener) c;
        } catch (ClassCastException e) {
            throw new ClassCastException(c + "fragment must implement ActivityConfirm.Listener");
        }
    }
}
