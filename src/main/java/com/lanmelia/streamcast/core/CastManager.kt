/*
 * Gets the shared CastContext and MediaRouter, turning any exception into null so the app still
 * starts without cast support. Callers must treat both fields as possibly null.
 */
package com.lanmelia.streamcast.core

import android.content.Context
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext

/**
 * Holds the shared CastContext and MediaRouter. Without Google Play services the CastContext
 * cannot be had: it stays null and the screens show that no device is connected.
 */
class CastManager(private val context: Context) {

    var castContext: CastContext? = null
    var mediaRouter: MediaRouter? = null

    init {
        // Runs once at construction; a later init() call retries only the fields still null and
        // leaves set ones alone.
        init()
    }

    /** Gets the context when it has none yet. */
    fun init() {
        if (castContext == null) {
            // The catch covers every Exception, not only a missing Play services, so any failure
            // here leaves castContext null.
            castContext = try {
                CastContext.getSharedInstance(context)
            } catch (e: Exception) {
                null
            }
        }
        if (mediaRouter == null) {
            mediaRouter = try {
                MediaRouter.getInstance(context)
            } catch (e: Exception) {
                null
            }
        }
    }
}
