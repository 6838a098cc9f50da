/*
 * Names the KeyModule map key as a string, with a field typed to FavouritesViewModel.
 */
package ru.welvetec.android.ui.favourites;

public final class FavouritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FavouritesViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.welvetec.android.ui.favourites.FavouritesViewModel";
}
