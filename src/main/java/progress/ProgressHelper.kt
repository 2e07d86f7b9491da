/*
 * Toggles a progress indicator. Hiding uses GONE, so the indicator also gives up its layout space.
 */
package progress

import android.view.View
import com.google.android.material.progressindicator.CircularProgressIndicator

/** Shows and hides a screen's loading indicator. */
class ProgressHelper(val view: CircularProgressIndicator) {
    fun show() {
        view.visibility = View.VISIBLE
    }

    fun hide() {
        view.visibility = View.GONE
    }
}
