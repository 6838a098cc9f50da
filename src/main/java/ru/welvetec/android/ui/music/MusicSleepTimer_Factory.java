/*
 * Supplies MusicSleepTimer objects. The constructor takes no arguments, so the factory needs no
 * providers.
 */
package ru.welvetec.android.ui.music;

import dagger.internal.Factory;

public final class MusicSleepTimer_Factory implements Factory<MusicSleepTimer> {
  @Override
  public MusicSleepTimer get() {
    return newInstance();
  }

  public static MusicSleepTimer_Factory create() {
    // Returns one shared factory, which the holder class creates lazily.
    return InstanceHolder.INSTANCE;
  }

  public static MusicSleepTimer newInstance() {
    return new MusicSleepTimer();
  }

  private static final class InstanceHolder {
    static final MusicSleepTimer_Factory INSTANCE = new MusicSleepTimer_Factory();
  }
}
