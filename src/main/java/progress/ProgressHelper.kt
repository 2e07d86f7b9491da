package progress

import android.view.View

/** Shows and hides a screen's loading indicator. */
class ProgressHelper(private val view: View) {
    fun show() {
        view.visibility = View.VISIBLE
    }

    fun hide() {
        view.visibility = View.GONE
    }
}
