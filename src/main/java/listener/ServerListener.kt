/*
 * Reports the local server's start or failure as broadcasts sent from the given service. On a
 * start it first raises the matching service's foreground notification. A service of any other
 * type only broadcasts.
 */
package listener

import android.app.Service
import android.content.Intent
import com.lanmelia.streamcast.services.ServerServices
import com.lanmelia.streamcast.services.StreamingServices

/**
 * The local server's status callback for either service: once the server listens, the service's
 * foreground notification goes up and SERVER_STARTED carries the base URL.
 */
class ServerListener(val service: Service) {

    companion object {
        const val SERVER_STARTED = "SERVER_STARTED"
        const val SERVER_FAILED = "SERVER_FAILED"
        /** Extra of SERVER_STARTED: the base URL http://<host>:<port>, no trailing slash. */
        const val EXTRA_URL = "url"
    }

    /**
     * The notification is raised before the broadcast, so the foreground step is already done when
     * the start is announced.
     */
    fun onStarted(url: String) {
        when (service) {
            is ServerServices -> ServerServices.startForegroundNotification(service)
            is StreamingServices -> StreamingServices.showForegroundNotification(service)
        }
        service.sendBroadcast(Intent(SERVER_STARTED).putExtra(EXTRA_URL, url))
    }

    fun onFailed() {
        service.sendBroadcast(Intent(SERVER_FAILED))
    }
}
