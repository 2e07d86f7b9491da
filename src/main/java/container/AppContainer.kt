/*
 * Bundles an activity, the App and one Gson instance so that the helpers a screen creates share
 * them.
 */
package container

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.lanmelia.streamcast.core.App

/** What a screen shares with the classes it hands itself to: the activity, the App and one Gson. */
class AppContainer(val activity: AppCompatActivity, val app: App) {
    val gson = Gson()
}
