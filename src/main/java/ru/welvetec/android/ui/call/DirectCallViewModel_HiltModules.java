/*
 * Puts DirectCallViewModel into two maps under one lazily resolved class key: BindsModule maps the
 * key to the DirectCallViewModel itself as a ViewModel, and KeyModule maps it to true.
 */
package ru.welvetec.android.ui.call;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DirectCallViewModel_HiltModules {
  /**
   * Never instantiated; only the nested modules are used.
   */
  private DirectCallViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DirectCallViewModel.class)
    public abstract ViewModel binds(DirectCallViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DirectCallViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
