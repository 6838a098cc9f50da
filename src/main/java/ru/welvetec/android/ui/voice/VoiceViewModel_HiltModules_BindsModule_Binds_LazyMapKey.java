/*
 * Records VoiceViewModel's fully qualified name as a string, matching the class in the BindsModule
 * map key.
 */
package ru.welvetec.android.ui.voice;

public final class VoiceViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static VoiceViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.welvetec.android.ui.voice.VoiceViewModel";
}
