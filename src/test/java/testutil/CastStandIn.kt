/*
 * Builds a chain of Mockito mocks, from CastContext to SessionManager to CastSession to
 * RemoteMediaClient, and installs it in the app's cast manager so code reading the current cast
 * session sees a connected one. Tests verify or stub calls on the returned client.
 */
package testutil

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.lanmelia.streamcast.core.App
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`

/** The Cast device stand-in: a mocked session (id [sessionId]) handed to the app's cast manager. */
object CastStandIn {
    fun connect(app: App, sessionId: String = "s1"): RemoteMediaClient {
        val client = mock(RemoteMediaClient::class.java)
        val session = mock(CastSession::class.java)
        `when`(session.sessionId).thenReturn(sessionId)
        `when`(session.remoteMediaClient).thenReturn(client)
        val sessions = mock(SessionManager::class.java)
        `when`(sessions.currentCastSession).thenReturn(session)
        val context = mock(CastContext::class.java)
        `when`(context.sessionManager).thenReturn(sessions)
        // Needs a non-null castManager, so it must be called once the app has created it.
        app.castManager!!.castContext = context
        return client
    }
}
