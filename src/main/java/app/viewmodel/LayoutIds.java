/*
 * Holds one int constant, assigned in the static initializer.
 */
package app.viewmodel;

public abstract class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = 2131296986;
    }
}
