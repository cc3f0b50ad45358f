package app.viewmodel;

import A0.i_2;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import E0.b_2;
import z0.l_2;

public final class FactoryBuilder {
    private final List initializers = new ArrayList();

    public final void addInitializer(b_2 clazz, l_2 initializer) {
        i_2.e(clazz, "clazz");
        i_2.e(initializer, "initializer");
        this.initializers.add(new ViewModelInitializer(y0.a_2.a(clazz), initializer));
    }

    public final ViewModelProvider.Factory build() {
        Object[] array = this.initializers.toArray(new ViewModelInitializer[0]);
        ViewModelInitializer[] viewModelInitializerArr = (ViewModelInitializer[]) array;
        return new InitializerFactory((ViewModelInitializer[]) Arrays.copyOf(viewModelInitializerArr, viewModelInitializerArr.length));
    }
}
