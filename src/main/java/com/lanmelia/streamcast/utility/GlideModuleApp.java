/*
 * Extends com.bumptech.glide.module.a. o0 builds an okhttp3.a0 through
 * androidx.fragment.app.l(8).g(), wraps it in okhttp3.b0, and passes InputStream.class with an
 * okhttp3 b built from that to registry.x.
 */
package com.lanmelia.streamcast.utility;

import android.content.Context;

import com.google.android.gms.internal.ads.vv;

import java.io.InputStream;

public final class GlideModuleApp extends com.bumptech.glide.module.a {
    @Override
    public final void o0(Context context, com.bumptech.glide.b glide, vv registry) {
        androidx.multidex.a.e(registry, "registry");
        Class<InputStream> streamClass = InputStream.class;
        okhttp3.a0 client = new androidx.fragment.app.l(8).g();
        okhttp3.b0 callFactory = new okhttp3.b0(client);
        registry.x(streamClass, new com.bumptech.glide.integration.okhttp3.b(callFactory));
    }
}
