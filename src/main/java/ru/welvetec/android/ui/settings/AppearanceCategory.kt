/*
 * Groups the appearance settings into categories, each with a string id and two string resources:
 * one for the title and one for the tab label.
 */
package ru.welvetec.android.ui.settings

import ru.welvetec.android.R

enum class AppearanceCategory(val id: String, val title: Int, val tab: Int) {
    Color("color", R.string.appearance_category_color, R.string.appearance_tab_color),
    Chat("chat", R.string.appearance_category_chat, R.string.appearance_tab_chat),
    Material("material", R.string.appearance_category_material, R.string.appearance_tab_material),
    Text("text", R.string.appearance_category_text, R.string.appearance_tab_text)
}
