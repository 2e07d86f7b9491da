package com.google.gson.internal

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu

/** Own popup-menu decorator (obfuscated name kept, not Gson's): shows the menu items' icons. */
@SuppressLint("RestrictedApi")
class d_2(context: Context, popupMenu: PopupMenu) {
    init {
        (popupMenu.menu as? MenuBuilder)?.setOptionalIconsVisible(true)
    }
}
