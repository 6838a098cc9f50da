/*
 * Holds SettingsViewModel's fully qualified name, the string form of its lazy map key.
 */
package ru.welvetec.android.ui.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.welvetec.android.ui.settings.SettingsViewModel";
}
