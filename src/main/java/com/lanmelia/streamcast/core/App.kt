/*
 * Application subclass whose onCreate builds the shared settings, ad manager, last-cast store and
 * cast manager before any activity is created, so screens reach them through the App instance. It
 * also decides whether to show an interstitial before going on, finds the IPv4 address the local
 * server binds to, and starts the server service. The server's result comes back later as a
 * broadcast.
 */
package com.lanmelia.streamcast.core

import ads.AdManager
import android.app.Activity
import android.app.Application
import android.content.Intent
import com.lanmelia.streamcast.model.main.Config
import com.lanmelia.streamcast.services.ServerServices
import billing.BillingService
import premium.PremiumChecker
import prefs.AppSettings
import storage.LastCastStore
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * The Application: holds what every screen shares (settings, ads, the cast manager, the last
 * cast). isReady turns true once the launcher has created these and opened MainPage.
 */
class App : Application() {

    /**
     * Set from outside by SplashScreen; nothing in this class sets it.
     */
    var isReady = false
    lateinit var adManager: AdManager
    var castManager: CastManager? = null
    lateinit var mediaStore: LastCastStore
    /**
     * Private and read through settings(); as a lateinit, reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var settings: AppSettings

    override fun onCreate() {
        super.onCreate()
        settings = AppSettings(this)
        adManager = AdManager()
        mediaStore = LastCastStore(this)
        castManager = CastManager(this)
    }

    fun settings(): AppSettings = settings

    /**
     * Premium users go on at once; the others see the interstitial first, and go on when it
     * closes.
     */
    fun checkPremium(activity: Activity, showAd: Boolean, listener: PremiumChecker.OnCloseListener) {
        // With showAd false, the listener runs at once even for users who are not premium.
        if (BillingService.isPremium() || !showAd) {
            listener.onClose()
        } else {
            // In this branch onClose is left to adManager; this method does not call it.
            adManager.loadInterstitial(activity, listener)
        }
    }

    /**
     * Host of the local server: the system property "streamcast.host" when set (127.0.0.1 for runs
     * and tests), else the first IPv4 address of an up, non-loopback network interface; null when
     * there is none.
     */
    val hostAddress: String?
        get() = System.getProperty("streamcast.host") ?: NetworkInterface.getNetworkInterfaces()
            ?.toList()?.filter { it.isUp && !it.isLoopback }?.flatMap { it.inetAddresses.toList() }
            ?.firstOrNull { it is Inet4Address }?.hostAddress

    /**
     * Starts the local server (or has the running one announce itself again); the result arrives
     * as the SERVER_STARTED broadcast with the base URL in the "url" extra, or SERVER_FAILED.
     */
    fun startLocalServer() {
        // Only sends the START_SERVER action to ServerServices, so callers wait for the broadcast
        // rather than a return value.
        startService(Intent(this, ServerServices::class.java).setAction("START_SERVER"))
    }

    /** The app's configuration (its defaults: no remote configuration is fetched). */
    val config = Config()
}
