/*
 * Holds MusicViewModel's class name as the string key for the ViewModel binding map.
 */
package ru.welvetec.android.ui.music;

public final class MusicViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MusicViewModel keepFieldType = null;

  public static String lazyClassKeyName = "ru.welvetec.android.ui.music.MusicViewModel";
}
