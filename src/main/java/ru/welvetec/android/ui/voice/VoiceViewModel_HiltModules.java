/*
 * Registers VoiceViewModel in two class-keyed maps. BindsModule adds it as a ViewModel entry, and
 * KeyModule adds a true flag under the same VoiceViewModel key, so both LazyClassKey annotations
 * must name the same class.
 */
package ru.welvetec.android.ui.voice;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class VoiceViewModel_HiltModules {
  /**
   * The private constructor blocks instances; the class only groups the two modules.
   */
  private VoiceViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(VoiceViewModel.class)
    public abstract ViewModel binds(VoiceViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(VoiceViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
