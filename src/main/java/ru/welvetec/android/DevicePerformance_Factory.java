/*
 * Builds DevicePerformance objects for Dagger, taking the Context from the supplied provider at
 * the moment of each request.
 */
package ru.welvetec.android;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DevicePerformance_Factory implements Factory<DevicePerformance> {
  private final Provider<Context> contextProvider;

  public DevicePerformance_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DevicePerformance get() {
    // Holds no instance, so each get call asks the provider for a fresh Context and constructs a
    // new DevicePerformance.
    return newInstance(contextProvider.get());
  }

  public static DevicePerformance_Factory create(Provider<Context> contextProvider) {
    return new DevicePerformance_Factory(contextProvider);
  }

  public static DevicePerformance newInstance(Context context) {
    return new DevicePerformance(context);
  }
}
