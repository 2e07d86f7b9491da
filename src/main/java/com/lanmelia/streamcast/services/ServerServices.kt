/*
 * Runs a LocalServer inside a started Android service and keeps it alive with a foreground
 * notification. onStartCommand starts or stops the server according to the intent action, and the
 * notification's Stop button sends the STOP_SERVER action back to this same service. onCreate
 * builds the server and the notification manager that startForegroundNotification and
 * onStartCommand both need, and onDestroy stops the server.
 */
package com.lanmelia.streamcast.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.activity.NotifManager

import listener.ServerListener

class ServerServices : Service() {

    private lateinit var httpServer: LocalServer
    private lateinit var context: ServerServices
    private lateinit var notificationManager: NotificationManager
    private val channelName = "Http Services"
    private val channelId = "HttpServices"

    companion object {
        /**
         * Takes the running service so it can read that service's private channel fields and call
         * startForeground on it. The tap intent uses request code 6969 and the stop intent uses
         * 6968, so the two PendingIntents do not replace each other.
         */
        fun startForegroundNotification(context: ServerServices) {
            val pendingIntent: PendingIntent = Intent(
                context, NotifManager::class.java
            ).apply {
                putExtra("source", "ServerServices")
            }.let { notificationIntent ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getActivity(
                        context, 6969, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                } else {
                    PendingIntent.getActivity(
                        context, 6969, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
            }
            val stopIntent = Intent(context, ServerServices::class.java).apply {
                action = "STOP_SERVER"
            }

            val stopPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getService(
                    context, 6968, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                PendingIntent.getService(
                    context, 6968, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            val builder = NotificationCompat.Builder(context.context, context.channelName).apply {
                setContentTitle("MPlayer Services")
                setContentText("Don't stop this services if your are using MPlayer")
                setSmallIcon(R.drawable.ic_notification)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setChannelId(context.channelId)
                setContentIntent(pendingIntent)
                // Reaches onStartCommand as the STOP_SERVER action.
                addAction(0, "Stop", stopPendingIntent) // Add the stop action
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    context.channelId, context.channelName, NotificationManager.IMPORTANCE_DEFAULT
                )
                context.notificationManager.createNotificationChannel(channel)
            }
            try {
                // Notification id 6969 matches the tap intent's request code, and any failure to
                // enter the foreground is swallowed.
                context.startForeground(6969, builder.build())
            } catch (e: Exception) {

            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        httpServer = LocalServer(context)
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // A null intent, which START_STICKY delivers when the system restarts the service,
            // matches no branch, and neither does an unknown action.
            when (intent?.action) {
                "START_SERVER" -> {
                    httpServer.start(ServerListener(this))
                }

                "STOP_SERVER" -> {
                    // Listeners are told before the server stops, and then the foreground
                    // notification is removed.
                    sendBroadcast(Intent("SERVER_STOPPED"))
                    httpServer.stop()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                    } else {
                        @Suppress("DEPRECATION")
                        stopForeground(true)
                    }
                }
            }
        } catch (e: Exception) {
        }
        // Asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    /**
     * Binding is not supported, so clients reach the service only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        // Stops the server even if no STOP_SERVER action arrived.
        httpServer.stop()
        super.onDestroy()
    }
}
