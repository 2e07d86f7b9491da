/*
 * Forces a popup menu to draw its items' icons, which it hides by default. The flag lives on
 * AppCompat's MenuBuilder, so a menu of any other type is left unchanged.
 */
package util

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu

/** Shows the icons of a popup menu's items. */
@SuppressLint("RestrictedApi")
class PopupMenuIcons(context: Context, popupMenu: PopupMenu) {
    init {
        (popupMenu.menu as? MenuBuilder)?.setOptionalIconsVisible(true)
    }
}
