/*
 * Receives push messages from the "/topics/all" topic, decodes a JSON payload into FirebaseMsg and
 * turns it into a system notification. App-update and info messages are shown at once. Promotion
 * messages are shown only when notifications are enabled, the local hour is 19 to 21, and enough
 * time has passed since first install and since the last notification. loadAndShowNotification
 * runs on its own cached thread pool, picks a bundled image by type, then shows a plain
 * notification or passes Glide's bitmap to NotificationTarget. onCreate must run first, because it
 * fills the lateinit app, context and notificationManager fields that every other path uses.
 */
package com.lanmelia.streamcast.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.activity.NotifManager
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.notification.FirebaseMsg
import com.lanmelia.streamcast.model.notification.NotifData

import com.bumptech.glide.load.engine.DiskCacheStrategy

import listener.NotificationTarget

import prefs.AppSettings

import util.TimeUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FirebaseMSC : FirebaseMessagingService() {
    private lateinit var app: App
    private lateinit var context: FirebaseMSC
    private val gson = Gson()
    private lateinit var notificationManager: NotificationManager
    /**
     * Serves both as the builder's default channel id and as the user-visible name of each
     * per-notification channel.
     */
    private val channelName = "FCM Services"

    companion object {
        const val defaultValue = 0
    }

    override fun onNewToken(token: String) {

    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages from any other sender are ignored. The catch below swallows any exception, such
        // as a failed JSON parse or a non-numeric stored time, and the message is dropped.
        if (message.from == "/topics/all") {
            try {
                // The body is URL-decoded before parsing, and a missing "body" key ends handling.
                val content = Uri.decode(message.data["body"]) ?: return
                val notif = gson.fromJson(content, FirebaseMsg::class.java) ?: return
                // The checks run in the order appUpdate, info, appPromote, and only the first
                // non-null one is shown; the first two skip the enabled setting and the hour
                // window.
                if (notif.appUpdate != null) {
                    showNotification(notif.appUpdate!!, null)
                    return
                }
                if (notif.info != null) {
                    val info = notif.info!!
                    val service = Executors.newCachedThreadPool()
                    // Image loading must not block the messaging callback, so it runs on its own
                    // pool, which loadAndShowNotification either shuts down or hands on.
                    service.execute { loadAndShowNotification(service, info) }
                    return
                }
                if (!app.settings().notificationsEnabled()) return
                val currentHour = SimpleDateFormat("HH", Locale.getDefault()).format(Date()).toInt()
                // Only hours 19, 20 and 21 pass; at 18 or 22 the promotion is dropped.
                if (currentHour < 19 || currentHour > 21) return
                val settings = app.settings()
                val timeNow = TimeUtil.now()

                // Promotions need a gap of 10800 since the first install and since the last notification
                val firstInstall = if ((settings.getString("first_install")?.toLong() ?: 0L) == 0L) {
                    if (!settings.contains("first_install")) AppSettings.save(
                        settings,
                        "first_install",
                        TimeUtil.now().toString()
                    )
                    false
                } else timeNow - (settings.getString("first_install")?.toLong() ?: 0L) >= 10800

                // With no recorded last notification this check passes. For example, last_notif
                // 1000 and now 11000 give a gap of 10000, which is below 10800, so the message
                // returns.
                val lastNotif =
                    if ((settings.getString("last_notif")?.toLongOrNull() ?: 0L) == 0L) true else timeNow - (settings.getString("last_notif")?.toLongOrNull() ?: 0L) >= 10800

                if (!firstInstall || !lastNotif) return
                if (notif.appPromote != null) {
                    val appPromote = notif.appPromote!!
                    // Makes showNotification call updateLastNotif after posting, which records
                    // this promotion as the last notification.
                    appPromote.updateTime = true
                    val service = Executors.newCachedThreadPool()
                    service.execute { loadAndShowNotification(service, appPromote) }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Builds the tap intent with the NotifData as JSON, then posts a high-priority notification.
     * Its id, PendingIntent request code and channel id all come from notifId, so notifId must
     * parse as an Int.
     */
    fun showNotification(data: NotifData, bitmap: Bitmap?) {
        val resultIntent = Intent(this, NotifManager::class.java).apply {
            val notifData = gson.toJson(data)
            putExtra("notifData", notifData)
        }

        // Android 12 and later need an explicit mutability flag. The request code is the
        // notification's id, so FLAG_UPDATE_CURRENT keeps each notification's own extras.
        val resultPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this,
                data.notifId.toInt(),
                resultIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                this,
                data.notifId.toInt(),
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val builder = NotificationCompat.Builder(context, channelName).apply {
            setContentTitle(data.title)
            setContentText(data.desc)
            setSmallIcon(R.drawable.ic_notification)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setChannelId(data.notifId)
            setContentIntent(resultPendingIntent)
            if (bitmap != null) {
                val style = NotificationCompat.BigPictureStyle()
                style.bigPicture(bitmap)
                // Hides the large icon while the big picture is expanded.
                style.bigLargeIcon(null as Bitmap?)
                setStyle(style)
            }
            setAutoCancel(true)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creates one channel per notifId; creating a channel again with an existing id does
            // not change its importance.
            val channel = NotificationChannel(data.notifId, channelName, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        val notificationId = data.notifId.toInt()
        notificationManager.notify(notificationId, builder.build())
        if (data.updateTime) app.settings().updateLastNotif(true)
    }

    @SuppressLint("CheckResult")
    fun loadAndShowNotification(service: ExecutorService, data: NotifData) {
        if (data.type == 0 || data.type == 4) {
            showNotification(data, null)
            service.shutdown()
            return
        }
        val imgLink = when (data.type) {
            2 -> R.raw.chd_notification
            3 -> R.raw.ts_notification
            7 -> R.raw.brz_notification
            8 -> R.raw.x_notification
            else -> 0
        }
        if (imgLink == 0) {
            showNotification(data, null)
            service.shutdown()
            return
        }
        val glide = Glide.with(context).asBitmap()
        glide.load(imgLink)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(NotificationTarget(data, this, service))
    }

    /**
     * Runs before any message callback and sets the fields the other methods rely on.
     */
    override fun onCreate() {
        super.onCreate()
        context = this
        app = application as App
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
}
