package app.viewmodel;

import A0.i_2;

import z0.l_2;

public final class ViewModelInitializer {
    private final l_2 initializer;
    private final Class viewModelClass;

    public ViewModelInitializer(Class clazz, l_2 initializer) {
        i_2.e(clazz, "clazz");
        i_2.e(initializer, "initializer");
        this.viewModelClass = clazz;
        this.initializer = initializer;
    }

    public final Class getViewModelClass() {
        return this.viewModelClass;
    }

    public final l_2 getInitializer() {
        return this.initializer;
    }
}
