/*
 * Creates DirectCallViewModel instances: get takes a DirectCallSession from the stored provider
 * and passes it to newInstance, which calls the DirectCallViewModel constructor; create is a
 * static alias for the constructor.
 */
package ru.welvetec.android.ui.call;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DirectCallViewModel_Factory implements Factory<DirectCallViewModel> {
  private final Provider<DirectCallSession> callProvider;

  public DirectCallViewModel_Factory(Provider<DirectCallSession> callProvider) {
    this.callProvider = callProvider;
  }

  @Override
  public DirectCallViewModel get() {
    // The provider decides whether view models share one session; this factory does not.
    return newInstance(callProvider.get());
  }

  public static DirectCallViewModel_Factory create(Provider<DirectCallSession> callProvider) {
    return new DirectCallViewModel_Factory(callProvider);
  }

  public static DirectCallViewModel newInstance(DirectCallSession call) {
    return new DirectCallViewModel(call);
  }
}
