/*
 * Shows either a time picker or a date picker, chosen by a flag that the withTime or withMillis
 * builder puts into the fragment arguments before the dialog is shown. The picked values go to a
 * Listener found in this order: the target fragment, then the hosting activity, then the parent
 * fragment. The listener is looked up on attach, and again in each callback if it is still null.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.jallatec.tit.sfrreader.R;

public class DateTimeDialog
        extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener
{
    /**
     * Cached in onAttach; the callbacks look it up again only when it is null.
     */
    private DateTimeDialog.Listener listener;

    /**
     * Reuses the existing arguments so values from an earlier builder call survive; the flag is
     * true for a time picker and false for a date picker.
     */
    private Bundle putTypeArgs(boolean isTime) {
        Bundle args = getArguments();
        if (args == null) args = new Bundle();

        args.putBoolean("cDlgType", isTime);
        setArguments(args);
        return args;
    }

    public interface Listener {
        void onTimeSet(boolean isStart, int hours, int minutes);
        void onDateSet(int year, int month, int day);
    }

    /**
     * The target fragment set by withTarget comes first; then the activity, then the parent fragment.
     */
    private Listener getListener() {
        if (getTargetFragment() instanceof Listener) return (Listener) getTargetFragment();
        FragmentActivity activity = getActivity();
        try {
            return (Listener) activity;
        }
        catch (ClassCastException e) {
            // DialogFragment продолжается в родительском фрагменте
            try {
                // Reached only when the activity does not implement Listener; if this cast fails
                // too, the error is rethrown naming the activity.
                return (Listener) getParentFragment();
            }
            catch (ClassCastException pe) {
                // С FragmentActivity может и не получиться...
                throw new ClassCastException(activity + " must implement TimeDialog.Listener");
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle state) {
        Bundle args = getArguments();
        FragmentActivity activity = getActivity();

        AlertDialog dialog;
        if (args.getBoolean("cDlgType")) {
            int highlightedHourOfDay = args.getInt("cHour", -1);
            int highlightedMinute = args.getInt("cMin", -1);

            dialog = new TimePickerDialog(activity, this, highlightedHourOfDay, highlightedMinute, DateFormat.is24HourFormat(getContext()));
            // cType holds the isStart flag from withTime; when it is absent it defaults to true,
            // which gives the begin title.
            dialog.setTitle(args.getBoolean("cType", true) ? R.string.mark_begin : R.string.mark_end);
        }
        else {
            // Without cMillis the picker opens on the current date; the calendar splits the millis
            // in the device time zone, and its month is zero-based, as DatePickerDialog expects.
            long initDate = args.getLong("cMillis", System.currentTimeMillis());
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(initDate);
            dialog = new DatePickerDialog(activity, 0
                    , this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
        // The empty handler still lets the negative button close the dialog, because AlertDialog
        // dismisses itself after a button click.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), DateTimeDialog::onCancelClick);
        return dialog;
    }

    private static void onCancelClick(DialogInterface dialogInterface, int i) {
    }

    public DateTimeDialog withMillis(long millis) {
        putTypeArgs(false)
            .putLong("cMillis", millis);
        return this;
    }

    public DateTimeDialog withTime(boolean isStart, int hourOfDay, int minute) {
        Bundle args = putTypeArgs(true);
        args.putBoolean("cType", isStart);
        args.putInt("cHour", hourOfDay);
        args.putInt("cMin", minute);
        setArguments(args);

        return this;
    }

    public DateTimeDialog withTarget(Fragment target) {
        // getListener checks this target before the activity.
        setTargetFragment(target, 1);
        return this;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (listener == null)
            listener = getListener();

        // The month comes zero-based from DatePicker and is passed on unchanged, so March is 2.
        listener.onDateSet(year, month, day);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (listener == null)
            listener = getListener();

        // Passes on the isStart flag stored by withTime so the listener knows which mark was
        // edited.
        listener.onTimeSet(getArguments().getBoolean("cType", true), hourOfDay, minute);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = getListener();
    }

}
