/*
 * Abstract holder for one static hook that takes a date listener and date fields.
 */
package app.dialog;

public abstract class DialogDispatch {

    // Intentionally does nothing.
    public static void dispatchDate(DateTimeDialog.Listener listener, int year, int month, int day) {
    }
}
