/*
 * Fills a MessageNotificationReceiver's messages field: injectMembers asks the stored provider for
 * a MessageNotifications on every call and hands it to injectMessages.
 */
package ru.welvetec.android.notifications;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MessageNotificationReceiver_MembersInjector implements MembersInjector<MessageNotificationReceiver> {
  private final Provider<MessageNotifications> messagesProvider;

  public MessageNotificationReceiver_MembersInjector(Provider<MessageNotifications> messagesProvider) {
    this.messagesProvider = messagesProvider;
  }

  public static MembersInjector<MessageNotificationReceiver> create(
      Provider<MessageNotifications> messagesProvider) {
    return new MessageNotificationReceiver_MembersInjector(messagesProvider);
  }

  @Override
  public void injectMembers(MessageNotificationReceiver instance) {
    injectMessages(instance, messagesProvider.get());
  }

  public static void injectMessages(MessageNotificationReceiver instance,
      MessageNotifications messages) {
    // This is a plain field write, so messages must stay non-private and visible in this package;
    // any earlier value is overwritten.
    instance.messages = messages;
  }
}
