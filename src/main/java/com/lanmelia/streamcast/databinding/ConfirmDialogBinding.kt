/*
 * Inflates the confirm dialog layout with no parent, so the root is attached nowhere until a
 * dialog takes it; message is the view with id msgInfo.
 */
package com.lanmelia.streamcast.databinding

import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textview.MaterialTextView
import com.lanmelia.streamcast.R

/** View binding of R.layout.dialog_confirm. */
class ConfirmDialogBinding(val root: ConstraintLayout, val message: MaterialTextView) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ConfirmDialogBinding {
            val root = inflater.inflate(R.layout.dialog_confirm, null, false) as ConstraintLayout
            return ConfirmDialogBinding(root, root.findViewById(R.id.msgInfo))
        }
    }
}
