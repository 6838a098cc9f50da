/*
 * Registers GroupViewModel under a lazy class key in two Dagger map multibindings: KeyModule maps
 * the key to true, and BindsModule maps it to the view model as a ViewModel.
 */
package ru.welvetec.android.ui.group;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GroupViewModel_HiltModules {
  private GroupViewModel_HiltModules() {}

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(GroupViewModel.class)
    public static boolean provide() {
      // The value is always true, so entries in this map differ only by key.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(GroupViewModel.class)
    public abstract ViewModel binds(GroupViewModel viewmodel);
  }
}
