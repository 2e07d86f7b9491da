/*
 * Maps the "status" extra of an update broadcast onto one Callback method. An absent or
 * unrecognised status calls onUpdate. A progress broadcast without a "progress" extra reports 0.
 */
package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the "update" broadcast; its "status" extra picks the callback (none: onUpdate). */
class UpdateReceiver(val callback: Callback) : BroadcastReceiver() {
    interface Callback {
        fun onUpdate()
        fun onStarted()
        fun onProgress(value: Int)
        fun onCompleted()
        fun onCancelled()
        fun onFailed()
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getStringExtra("status")) {
            "started" -> callback.onStarted()
            "progress" -> callback.onProgress(intent.getIntExtra("progress", 0))
            "completed" -> callback.onCompleted()
            "cancelled" -> callback.onCancelled()
            "failed" -> callback.onFailed()
            else -> callback.onUpdate()
        }
    }
}
