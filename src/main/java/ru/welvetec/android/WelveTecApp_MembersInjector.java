/*
 * Fills the two injected fields of a WelveTecApp instance from Dagger providers. The providers
 * are kept from construction or create, and each injectMembers call pulls one value from each
 * provider and assigns it through the static inject methods, which callers can also use directly
 * with values they already hold.
 */
package ru.welvetec.android;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.welvetec.android.notifications.MessageNotifications;
import ru.welvetec.core.network.auth.MediaCallFactory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class WelveTecApp_MembersInjector implements MembersInjector<WelveTecApp> {

  public WelveTecApp_MembersInjector(Provider<MediaCallFactory> mediaCallsProvider,
      Provider<MessageNotifications> notificationsProvider) {
      this.mediaCallsProvider = mediaCallsProvider;
      this.notificationsProvider = notificationsProvider;
  }

  private final Provider<MediaCallFactory> mediaCallsProvider;

  private final Provider<MessageNotifications> notificationsProvider;

  public static MembersInjector<WelveTecApp> create(
      Provider<MediaCallFactory> mediaCallsProvider,
      Provider<MessageNotifications> notificationsProvider) {
    return new WelveTecApp_MembersInjector(mediaCallsProvider, notificationsProvider);
  }

  @Override
  public void injectMembers(WelveTecApp instance) {
    // Media calls are assigned before notifications; each get may build a new object or return a
    // shared one, depending on how that provider is bound.
    injectMediaCalls(instance, mediaCallsProvider.get());
    injectNotifications(instance, notificationsProvider.get());
  }

  public static void injectMediaCalls(WelveTecApp instance, MediaCallFactory mediaCalls) {
    instance.mediaCalls = mediaCalls;
  }

  public static void injectNotifications(WelveTecApp instance, MessageNotifications notifications) {
    instance.notifications = notifications;
  }
}
