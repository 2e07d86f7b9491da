/*
 * Supplies the object returned by getCastOptions and an empty list from
 * getAdditionalSessionProviders. getCastOptions builds an f from a new e, passes it with the media
 * intent receiver class name into a media a, and then passes that together with two new empty
 * lists and a new i into the c constructor. The Context is only handed to a.e, so no returned
 * value depends on it.
 */
package com.lanmelia.streamcast.utility;

import android.content.Context;

import com.google.android.gms.cast.framework.c;
import com.google.android.gms.internal.cast.w2;

import java.util.ArrayList;
import java.util.List;

public final class CastOptionsProvider {

    public c getCastOptions(Context context) {
        androidx.multidex.a.e(context, "context");
        new com.google.android.gms.cast.framework.media.e().a();

        com.google.android.gms.cast.framework.media.f notificationOptions = new com.google.android.gms.cast.framework.media.e().a();

        com.google.android.gms.cast.framework.media.a mediaOptions = new com.google.android.gms.cast.framework.media.a(
                "com.google.android.gms.cast.framework.media.MediaIntentReceiver",
                null,
                null,
                notificationOptions,
                false,
                true
        );

        // Both lists are created empty on each call and nothing is added to them before the
        // constructor runs.
        ArrayList extraNamespaces = new ArrayList();
        com.google.android.gms.cast.i launchOptions = new com.google.android.gms.cast.i();

        ArrayList extraOptions = new ArrayList();

        return new c(
                null,
                extraNamespaces,
                false,
                launchOptions,
                true,
                mediaOptions,
                true,
                0.05000000074505806d,
                false,
                false,
                false,
                extraOptions
        );
    }

    /**
     * A new empty list on every call, so this method always returns no entries.
     */
    public List<w2> getAdditionalSessionProviders(Context context) {
        androidx.multidex.a.e(context, "context");
        return new ArrayList();
    }
}
