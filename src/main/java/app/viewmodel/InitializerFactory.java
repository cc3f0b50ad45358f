/*
 * Creates view models by matching the requested class against the registered ViewModelInitializers
 * and calling the matching initializer's function with the creation extras.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

public final class InitializerFactory implements ViewModelProvider.Factory {
    private final ViewModelInitializer[] initializers;

    public InitializerFactory(ViewModelInitializer... initializerArr) {
        Intrinsics.checkNotNullParameter(initializerArr, "initializers");
        this.initializers = initializerArr;
    }

    @Override
    public ViewModel create(Class modelClass) {
        // Defers to the interface default, so the initializers are consulted only through the
        // overload that takes extras.
        return ViewModelProvider.Factory.super.create(modelClass);
    }

    @Override
    public ViewModel create(Class modelClass, CreationExtras extras) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        Intrinsics.checkNotNullParameter(extras, "extras");
        ViewModel viewModel = null;

        // the last initializer registered for the class wins
        for (ViewModelInitializer viewModelInitializer : this.initializers) {
            // Matching uses exact class equality, so an initializer registered for a superclass
            // does not serve a request for a subclass.
            if (Intrinsics.areEqual(viewModelInitializer.getViewModelClass(), modelClass)) {
                Object created = viewModelInitializer.getInitializer().invoke(extras);
                // A result that is not a ViewModel resets viewModel to null. That discards an
                // earlier match unless a later one succeeds, and otherwise ends in the exception
                // below.
                if (!(created instanceof ViewModel)) {
                    created = null;
                }
                viewModel = (ViewModel) created;
            }
        }

        if (viewModel != null) {
            return viewModel;
        }
        throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
    }
}
