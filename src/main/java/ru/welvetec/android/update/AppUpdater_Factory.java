/*
 * Creates an AppUpdater from a Context. get() fetches the Context from the held provider on every
 * call and passes it to newInstance, so each call yields a new AppUpdater.
 */
package ru.welvetec.android.update;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppUpdater_Factory implements Factory<AppUpdater> {
  private final Provider<Context> contextProvider;

  public AppUpdater_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppUpdater get() {
    return newInstance(contextProvider.get());
  }

  public static AppUpdater_Factory create(Provider<Context> contextProvider) {
    return new AppUpdater_Factory(contextProvider);
  }

  /**
   * Can be called directly when a Context is already at hand, skipping the provider.
   */
  public static AppUpdater newInstance(Context context) {
    return new AppUpdater(context);
  }
}
