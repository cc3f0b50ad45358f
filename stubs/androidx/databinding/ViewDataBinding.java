// Stand-in for the unserved androidx databinding runtime.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    /**
     * Drops the component, which androidx's ViewDataBinding keeps.
     */
    protected ViewDataBinding(DataBindingComponent component, View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    /** Puts the bound values into the views now. */
    public abstract void executePendingBindings();
}
