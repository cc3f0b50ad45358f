/*
 * Maps a layout resource ID to its generated view binding for the data binding library. A static
 * table turns the resource ID into a local constant. The view's tag is checked against the tag
 * expected for that layout, and a matching tag yields a new binding. Unknown layouts return null,
 * and the base adapters mapper is listed as a dependency.
 */
package ru.jallatec.tit.sfrreader;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import ru.jallatec.tit.sfrreader.databinding.BlockDetailBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_BLOCKDETAIL = 1;
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.block_detail, LAYOUT_BLOCKDETAIL);
    }

    @Override
    public java.util.List<DataBinderMapper> collectDependencies() {
        java.util.ArrayList<DataBinderMapper> result = new java.util.ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // SparseIntArray.get returns 0 for a missing key, so any layout other than block_detail
        // skips straight to the null return.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_BLOCKDETAIL: {
                    // Only the tag of the layout's first variant is accepted; any other non-null
                    // tag throws instead of falling through to null.
                    if("layout/block_detail_0".equals(tag)) {
                        return new BlockDetailBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for block_detail is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // No multi-root layout is registered, so this switch has no cases and the method
            // returns null after the tag check.
            switch(localizedLayoutId) {
            }
        }
        return null;
    }
}
