package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the local server's broadcasts: SERVER_STARTED gives status 0 and the server's base URL
 * (extra "url"), SERVER_FAILED status 1 and no URL.
 */
class ServerStartReceiver(val callback: (Int, String?) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "SERVER_STARTED") callback(0, intent.getStringExtra("url"))
        else callback(1, null)
    }
}
