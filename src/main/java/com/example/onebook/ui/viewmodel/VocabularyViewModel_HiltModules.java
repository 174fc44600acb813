/*
 * Registers VocabularyViewModel with Hilt through two Dagger modules that use the same class key:
 * BindsModule maps the class to its ViewModel binding, and KeyModule adds the class to Hilt's key
 * set.
 */
package com.example.onebook.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class VocabularyViewModel_HiltModules {
  private VocabularyViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds adds no construction code; Dagger upcasts the injected VocabularyViewModel to
     * ViewModel to make the map entry.
     */
    @Binds
    @IntoMap
    @LazyClassKey(VocabularyViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(VocabularyViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(VocabularyViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is always true; the class key of the entry is what places the view model in the
      // key set.
      return true;
    }
  }
}
