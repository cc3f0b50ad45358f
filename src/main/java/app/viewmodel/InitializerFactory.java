package app.viewmodel;

import A0.i_2;

import K.a_2;

import androidx.lifecycle.C_2;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public final class InitializerFactory implements ViewModelProvider.Factory {
    private final ViewModelInitializer[] initializers;

    public InitializerFactory(ViewModelInitializer... initializerArr) {
        i_2.e(initializerArr, "initializers");
        this.initializers = initializerArr;
    }

    @Override
    public ViewModel create(Class modelClass) {
        return C_2.a(this, modelClass);
    }

    @Override
    public ViewModel create(Class modelClass, a_2 extras) {
        i_2.e(modelClass, "modelClass");
        i_2.e(extras, "extras");
        ViewModelInitializer[] viewModelInitializerArr = this.initializers;
        ViewModel viewModel = null;

        // the last initializer registered for the class wins
        for (ViewModelInitializer viewModelInitializer : viewModelInitializerArr) {
            if (i_2.a(viewModelInitializer.getViewModelClass(), modelClass)) {
                Object created = viewModelInitializer.getInitializer().f(extras);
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
