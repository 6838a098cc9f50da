/*
 * Registers MusicViewModel in two maps keyed by its class. BindsModule binds it as a ViewModel,
 * and KeyModule puts a true marker under the same key.
 */
package ru.welvetec.android.ui.music;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MusicViewModel_HiltModules {
  /**
   * The private constructor exists because the class only groups the two nested modules.
   */
  private MusicViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MusicViewModel.class)
    public abstract ViewModel binds(MusicViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MusicViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
