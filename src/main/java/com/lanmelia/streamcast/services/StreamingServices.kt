/*
 * Runs a service that owns at most one LocalServer, started and stopped through the "START_SERVER"
 * and "STOP_SERVER" actions. onCreate prepares the listener, App and StreamDB that each new server
 * is built from. On start, a live server is reused; otherwise it is stopped and replaced. The new
 * server runs startServer in a coroutine on its own scope. The companion posts the foreground
 * notification, whose button sends STOP_SERVER back to this service.
 */
package com.lanmelia.streamcast.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.lanmelia.streamcast.R
import listener.ServerListener
import com.lanmelia.streamcast.activity.SplashScreen
import database.StreamDB
import com.lanmelia.streamcast.core.App
import kotlinx.coroutines.launch

class StreamingServices : Service() {

    lateinit var localhostDB: StreamDB
    var serverListener: ServerListener? = null
    lateinit var app: App
    var server: LocalServer? = null


    companion object {
        /**
         * Creates the channel on Android O and later, where channels are required. Tapping the
         * notification opens SplashScreen, or the package's launch activity if the package manager
         * reports one. The stop button starts this service with STOP_SERVER. Android S and later
         * require FLAG_IMMUTABLE.
         */
        @JvmStatic
        @SuppressLint("NewApi", "UnspecifiedImmutableFlag", "UnspecifiedRegisterReceiverFlag")
        fun showForegroundNotification(services: StreamingServices) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            if (SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel("LocalStreamingServices", "StreamingServices", importance)
                val notificationManager: NotificationManager = services.getSystemService(
                    NotificationManager::class.java)
                notificationManager.createNotificationChannel(channel)
            }
            val intent = Intent(services, SplashScreen::class.java).apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                services.packageManager.getLaunchIntentForPackage(services.packageName)?.component?.let {
                    component = it
                }
            }
            val pendingIntent: PendingIntent =
                if (SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(services, 6969, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                } else {
                    PendingIntent.getActivity(services, 6969, intent, 0)
                }

            val stopServicesIntent =
                Intent(services, StreamingServices::class.java).apply {
                    this.action = "STOP_SERVER"
                }
            val stopServicesIntentPending =
                if (SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getService(services, 6968,
                stopServicesIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getService(services, 6968,
                stopServicesIntent, 0)
                }

            val notificationView =
                RemoteViews(services.packageName, R.layout.notification_service)
            notificationView.setTextViewText(R.id.titleService, services.getString(R.string.app_name))
            notificationView.setOnClickPendingIntent(R.id.stopService, stopServicesIntentPending)

            //Notification services build
            val builder = NotificationCompat.Builder(services, "LocalStreamingServices")
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setSmallIcon(R.mipmap.ic_launcher_round)
            builder.setContentIntent(pendingIntent)
            builder.setCustomContentView(notificationView)
            try {
                // A failure to enter the foreground is swallowed, and the service keeps running
                // without the notification.
                services.startForeground(6969, builder.build())
            } catch (_: Exception) { }
        }
    }


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // onStartCommand reads app and localhostDB without checks, so they must be set here first.
        serverListener = ServerListener(this)
        app = application as App
        localhostDB = StreamDB(app)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            when (it.action) {
                "START_SERVER" -> {
                    // Keep the current server when its job is alive and its socket still open
                    if (server != null) {
                        val job = server?.job
                        val socket = server?.socket
                        // A null job or null socket makes this false, which forces a restart.
                        val isSocketAvailable = (job?.isActive == true) &&
                                socket?.isBound == true && !socket.isClosed
                        if (isSocketAvailable) {
                            sendBroadcast(Intent("SERVER_STARTED_SUCCESS"))
                            return START_STICKY
                        } else { server?.stop(); server = null }
                    }
                    // With no hostAddress, nothing starts and no broadcast is sent, even though
                    // any old server was already stopped above.
                    app.hostAddress?.let {
                        // Reuses the listener from onCreate and creates one only if the field is
                        // null.
                        val notif = serverListener ?: ServerListener(this).also { listener -> serverListener = listener }
                        val newServer = LocalServer(localhostDB, it, notif)
                        server = newServer
                        // The job is stored on the server so the next START_SERVER can check
                        // isActive.
                        newServer.job = newServer.scope.launch { newServer.startServer() }
                    }
                }
                "STOP_SERVER" -> {
                    // The broadcast goes out before the stop. stopForeground(true) also removes
                    // the notification.
                    sendBroadcast(Intent("SERVER_STOPED"))
                    server?.stop()
                    server = null
                    stopForeground(true)
                }
            }
        }
        // If the system kills the service, START_STICKY has it recreated with a null intent, which
        // the let above skips.
        return START_STICKY
    }

    override fun onDestroy() {
        // Same cleanup as STOP_SERVER, but without the broadcast or stopForeground.
        server?.stop()
        server = null
        super.onDestroy()
    }
}
