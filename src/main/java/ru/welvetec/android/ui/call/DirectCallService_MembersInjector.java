/*
 * Fills a DirectCallService's call field: injectMembers asks the stored provider for a
 * DirectCallSession on each call and passes it to injectCall.
 */
package ru.welvetec.android.ui.call;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class DirectCallService_MembersInjector implements MembersInjector<DirectCallService> {
  private final Provider<DirectCallSession> callProvider;

  public DirectCallService_MembersInjector(Provider<DirectCallSession> callProvider) {
    this.callProvider = callProvider;
  }

  public static MembersInjector<DirectCallService> create(
      Provider<DirectCallSession> callProvider) {
    return new DirectCallService_MembersInjector(callProvider);
  }

  @Override
  public void injectMembers(DirectCallService instance) {
    injectCall(instance, callProvider.get());
  }

  public static void injectCall(DirectCallService instance, DirectCallSession call) {
    // This is a direct field write, so call must stay non-private and visible in this package; any
    // earlier value is replaced.
    instance.call = call;
  }
}
