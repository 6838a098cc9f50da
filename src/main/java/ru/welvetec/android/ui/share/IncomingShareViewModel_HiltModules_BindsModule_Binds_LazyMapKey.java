/*
 * Holds IncomingShareViewModel's fully qualified name, the string form of its lazy map key.
 */
package ru.welvetec.android.ui.share;

public final class IncomingShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static IncomingShareViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.welvetec.android.ui.share.IncomingShareViewModel";
}
