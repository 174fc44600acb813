/*
 * Registers BookshelfViewModel with Hilt's view-model lookup through two Dagger modules.
 * BindsModule maps the class key to the injected instance as a ViewModel, and KeyModule records
 * the same key in Hilt's view-model key set.
 */
package com.example.onebook.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BookshelfViewModel_HiltModules {
  private BookshelfViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BookshelfViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(BookshelfViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BookshelfViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The constant true only marks the entry as present.
      return true;
    }
  }
}
