/*
 * ActivityC extends this, so the activity component can inject a MainActivity.
 */
package ru.welvetec.android;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
