/*
 * Registers IncomingShareViewModel in two Dagger map multibindings under the same class key.
 * BindsModule maps the key to the instance typed as ViewModel, and KeyModule maps that key to a
 * boolean flag.
 */
package ru.welvetec.android.ui.share;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class IncomingShareViewModel_HiltModules {
  private IncomingShareViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(IncomingShareViewModel.class)
    public abstract ViewModel binds(IncomingShareViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(IncomingShareViewModel.class)
    public static boolean provide() {
      // Only the key's presence matters.
      return true;
    }
  }
}
