// Stand-in for the unserved androidx databinding runtime.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapper mapper = new ru.jallatec.tit.sfrreader.DataBinderMapperImpl();

    /** Inflates the layout and returns the binding of its root view (the last added child when attached). */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        // Binds only the last child and needs a parent; androidx binds every added child, several
        // as a view array.
        if (attachToParent) root = parent.getChildAt(parent.getChildCount() - 1);
        return (T) bind(mapper, root, layoutId);
    }

    private static ViewDataBinding bind(DataBinderMapper m, View root, int layoutId) {
        ViewDataBinding binding = m.getDataBinder(null, root, layoutId);
        for (DataBinderMapper dependency : m.collectDependencies()) {
            if (binding == null) binding = bind(dependency, root, layoutId);
        }
        return binding;
    }
}
