// STAND-IN for the ad networks (AdMob, AppLovin, IronSource, Unity, Smaato), which are not rebuilt:
// a banner container stays empty and an interstitial closes at once.
package ads

import android.app.Activity
import android.view.ViewGroup
import premium.PremiumChecker

class AdManager {

    /** The app-update prompt that the ad SDKs' remote config drives. */
    interface UpdateChecker {
        fun attach(activity: Activity)
    }

    /** None without the ad SDKs' remote config. */
    val updateChecker: UpdateChecker? = null

    fun observe(owner: Any) {}

    fun loadBanner(activity: Activity, container: ViewGroup, collapsible: Boolean = false) {
        container.removeAllViews()
    }

    fun loadInterstitial(activity: Activity, listener: PremiumChecker.OnCloseListener?) {
        listener?.onClose()
    }
}
