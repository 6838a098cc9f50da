/*
 * Fills the five dependency fields of a MainActivity: injectMembers pulls one value from each
 * stored provider and hands it to a matching static setter that assigns the field directly. The
 * static setters can also be called on their own to set a single field without any provider.
 */
package ru.welvetec.android;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.welvetec.android.notifications.MessageNotifications;
import ru.welvetec.android.update.AppUpdater;
import ru.welvetec.core.data.SessionRepository;
import ru.welvetec.core.data.SettingsRepository;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * There is one provider per injected field, and each one is read only inside injectMembers.
   */
  private final Provider<MessageNotifications> messageNotificationsProvider;

  private final Provider<AppUpdater> appUpdaterProvider;

  private final Provider<DevicePerformance> devicePerformanceProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<SessionRepository> sessionProvider;

  public MainActivity_MembersInjector(
      Provider<MessageNotifications> messageNotificationsProvider,
      Provider<AppUpdater> appUpdaterProvider, Provider<DevicePerformance> devicePerformanceProvider,
      Provider<SettingsRepository> settingsProvider, Provider<SessionRepository> sessionProvider) {
    this.messageNotificationsProvider = messageNotificationsProvider;
    this.appUpdaterProvider = appUpdaterProvider;
    this.devicePerformanceProvider = devicePerformanceProvider;
    this.settingsProvider = settingsProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Providers are asked in a fixed order, once each per call; if one throws, the fields after it
    // keep whatever values they already had.
    injectMessageNotifications(instance, messageNotificationsProvider.get());
    injectAppUpdater(instance, appUpdaterProvider.get());
    injectDevicePerformance(instance, devicePerformanceProvider.get());
    injectSettings(instance, settingsProvider.get());
    injectSession(instance, sessionProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<MessageNotifications> messageNotificationsProvider,
      Provider<AppUpdater> appUpdaterProvider, Provider<DevicePerformance> devicePerformanceProvider,
      Provider<SettingsRepository> settingsProvider, Provider<SessionRepository> sessionProvider) {
    // Gives the same result as the constructor, but typed as the MembersInjector interface.
    return new MainActivity_MembersInjector(messageNotificationsProvider, appUpdaterProvider, devicePerformanceProvider, settingsProvider, sessionProvider);
  }

  public static void injectMessageNotifications(MainActivity instance,
      MessageNotifications messageNotifications) {
    // Because the field is assigned directly, it cannot be private in MainActivity; no null check
    // is made, so a null value is stored as given.
    instance.messageNotifications = messageNotifications;
  }

  public static void injectAppUpdater(MainActivity instance, AppUpdater appUpdater) {
    instance.appUpdater = appUpdater;
  }

  public static void injectDevicePerformance(MainActivity instance,
      DevicePerformance devicePerformance) {
    instance.devicePerformance = devicePerformance;
  }

  public static void injectSettings(MainActivity instance, SettingsRepository settings) {
    instance.settings = settings;
  }

  public static void injectSession(MainActivity instance, SessionRepository session) {
    instance.session = session;
  }
}
