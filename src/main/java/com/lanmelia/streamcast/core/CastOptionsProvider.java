package com.lanmelia.streamcast.core;

import android.content.Context;

import i1.a_2;

import i6.i_2;

import j6.c;
import j6.g_2;

import java.util.ArrayList;
import java.util.List;

import k6.e_2;
import k6.f_2;

import k7.d_2;

/**
 * Class for casting.
 */
public final class CastOptionsProvider implements g_2 {

    @Override
    public c getCastOptions(Context context) {
        // Every call builds a new options object, so nothing is shared between calls.
        a_2.e(context, "context");
        new e_2().a();
        f_2 notificationOptions = new e_2()
                .a();
        // The receiver is given as a fully qualified class name, so this string must match that
        // class exactly; the compiler cannot check it.
        k6.a_2 mediaOptions = new k6.a_2("com.google.android.gms.cast.framework.media.MediaIntentReceiver",
            null, null, notificationOptions, false, true);
        return new c(null, new ArrayList<>(),
            false, new i_2(), true, mediaOptions, true, 0.05000000074505806,
            false, false, false, new ArrayList<>(), true, 0);
    }

    @Override
    public List<d_2> getAdditionalSessionProviders(Context context) {
        a_2.e(context, "context");
        // Always returns a new empty list, so no additional providers are supplied.
        return new ArrayList<>();
    }

}
