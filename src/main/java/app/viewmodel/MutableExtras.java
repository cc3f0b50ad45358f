/*
 * A CreationExtras that starts as a copy of another extras' map and can then be written with put
 * and read with get.
 */
package app.viewmodel;

import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableExtras extends CreationExtras {
    public MutableExtras(CreationExtras initialExtras) {
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        getMap$lifecycle_viewmodel_release().putAll(initialExtras.getMap$lifecycle_viewmodel_release());
    }

    // bit 0 of mask set: use the default extras instead of the given ones
    public MutableExtras(CreationExtras initialExtras, int mask, DefaultConstructorMarker marker) {
        // The mask is tested before the delegated constructor's null check, so a set bit lets a
        // null initialExtras through.
        this((mask & 1) != 0 ? CreationExtras.Empty.INSTANCE : initialExtras);
    }

    public MutableExtras() {
        // Bit 0 is set, so the null argument is replaced and the extras start from
        // CreationExtras.Empty.
        this(null, 1, null);
    }

    public final void put(CreationExtras.Key key, Object obj) {
        Intrinsics.checkNotNullParameter(key, "key");
        getMap$lifecycle_viewmodel_release().put(key, obj);
    }

    @Override
    public Object get(CreationExtras.Key key) {
        return getMap$lifecycle_viewmodel_release().get(key);
    }
}
