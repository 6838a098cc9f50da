/*
 * Declares a single hook for injecting members into a MessageNotificationReceiver.
 */
package ru.welvetec.android.notifications;

public interface MessageNotificationReceiver_GeneratedInjector {
  void injectMessageNotificationReceiver(MessageNotificationReceiver messageNotificationReceiver);
}
