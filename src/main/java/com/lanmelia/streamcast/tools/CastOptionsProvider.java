/*
 * Builds the cast configuration when asked through getCastOptions, and reports no additional
 * session providers. The built notification options go into media options with a fixed receiver
 * class name. Those media options, two new empty lists and a new callback then go into a single
 * positional CastOptions constructor call.
 */
package com.lanmelia.streamcast.tools;

import android.content.Context;

import cast.RemoteMediaCallback;

import castframework.CastOptions;
import castframework.OptionsProvider;

import java.util.ArrayList;
import java.util.List;

import castmedia.CastMediaOptions;
import castmedia.NotificationOptions;
import castmedia.NotificationOptionsBuilder;

import castsession.SessionProvider;

public final class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        new NotificationOptionsBuilder().build();
        // Only the media options built on the next line use these notification options.
        NotificationOptions notificationOptions = new NotificationOptionsBuilder().build();
        CastMediaOptions castMediaOptions = new CastMediaOptions("com.google.android.gms.cast.framework.media.MediaIntentReceiver", null, null, notificationOptions, false, true);
        List emptyList = new ArrayList();
        RemoteMediaCallback customSessionProvider = new RemoteMediaCallback();
        List emptyList2 = new ArrayList();
        // Arguments are matched by position alone, so any edit must keep each value in its exact
        // slot.
        return new CastOptions(null, emptyList, false, customSessionProvider, true, castMediaOptions, true, 0.05000000074505806, false, false, false, emptyList2, true, 0);
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returns a new empty list on each call, so callers get no additional providers.
        return new ArrayList();
    }
}
