/*
 * Supplies the Cast framework with its options: a media notification built with all-default
 * settings, routed through the library's own MediaIntentReceiver, and no session providers beyond
 * the built-in Cast one.
 */
package com.lanmelia.streamcast.core;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for casting.
 */
public final class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .build();
        // The receiver is named by its fully qualified class name as a string, so a wrong name is
        // not caught at compile time.
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder().setMediaIntentReceiverClassName("com.google.android.gms.cast.framework.media.MediaIntentReceiver")
            .setNotificationOptions(notificationOptions).build();
        return new CastOptions.Builder()
            .setCastMediaOptions(mediaOptions).build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return new ArrayList<>();
    }

}
