package com.lanmelia.streamcast.databinding

import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

/** View binding of R.layout.lock_page. */
class LockPageBinding(val root: ConstraintLayout, val btnOpenUrl: MaterialButton, val lockInfo: MaterialTextView)
