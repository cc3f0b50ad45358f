/*
 * Collects class-to-initializer pairs and turns them into an InitializerFactory. Registration
 * order is kept, and with InitializerFactory's search a later entry for the same class replaces an
 * earlier one.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

public final class FactoryBuilder {
    private final List initializers = new ArrayList();

    public final void addInitializer(KClass clazz, Function1 initializer) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializers.add(new ViewModelInitializer(JvmClassMappingKt.getJavaClass(clazz), initializer));
    }

    public final ViewModelProvider.Factory build() {
        // toArray copies into a new array, so initializers added after build do not reach the
        // returned factory.
        return new InitializerFactory((ViewModelInitializer[]) this.initializers.toArray(new ViewModelInitializer[0]));
    }
}
