/*
 * Both handlers are optional and run in order, with the raw intent first. Any action other than
 * SERVER_STARTED, not only SERVER_FAILED, maps to status 1. The URL is null when the extra is
 * absent.
 */
package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The cast players' receiver for the local server's SERVER_STARTED / SERVER_FAILED broadcasts.
 * callback gets status 0 (started) or 1 (failed) with the server's base URL; onIntent gets the
 * broadcast itself.
 */
class ServerStartReceiver(
    val callback: ((Int, String?) -> Unit)? = null,
    val onIntent: ((Intent) -> Unit)? = null
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        onIntent?.invoke(intent)
        callback?.invoke(if (intent.action == "SERVER_STARTED") 0 else 1, intent.getStringExtra(URL))
    }

    companion object {
        /** The extra of SERVER_STARTED holding the base URL http://<host>:<port>. */
        const val URL = "url"
    }
}
