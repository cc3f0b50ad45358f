package app.viewmodel;

import A0.e_2;
import A0.i_2;

import K.a_2;

public final class MutableExtras extends a_2 {
    public MutableExtras(a_2 initialExtras) {
        i_2.e(initialExtras, "initialExtras");
        a().putAll(initialExtras.a());
    }

    // bit 0 of mask set: use the default extras instead of the given ones
    public MutableExtras(a_2 initialExtras, int mask, e_2 marker) {
        this((mask & 1) != 0 ? a_2.a_3.b : initialExtras);
    }

    public MutableExtras() {
        this(null, 1, null);
    }

    public final void put(a_2.b_2 key, Object obj) {
        i_2.e(key, "key");
        a().put(key, obj);
    }
}
