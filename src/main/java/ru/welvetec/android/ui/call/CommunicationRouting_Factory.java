/*
 * Creates CommunicationRouting objects from a single Android Context: get fetches the Context from
 * the stored provider and passes it to newInstance, which calls the CommunicationRouting
 * constructor; create is a static alias for the constructor.
 */
package ru.welvetec.android.ui.call;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CommunicationRouting_Factory implements Factory<CommunicationRouting> {
  private final Provider<Context> contextProvider;

  public CommunicationRouting_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CommunicationRouting get() {
    // No instance is cached; each call constructs a new one.
    return newInstance(contextProvider.get());
  }

  public static CommunicationRouting_Factory create(Provider<Context> contextProvider) {
    return new CommunicationRouting_Factory(contextProvider);
  }

  public static CommunicationRouting newInstance(Context context) {
    return new CommunicationRouting(context);
  }
}
