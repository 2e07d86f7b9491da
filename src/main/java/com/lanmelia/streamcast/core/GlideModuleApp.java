/*
 * Makes Glide load every GlideUrl as an InputStream through an OkHttp client instead of its
 * default network loader.
 */
package com.lanmelia.streamcast.core;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import java.io.InputStream;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import okhttp3.OkHttpClient;

@GlideModule
public final class GlideModuleApp extends AppGlideModule {

    @Override
    public final void registerComponents(Context context, Glide glide, Registry registry) {
        // replace drops the loaders already registered for this pair rather than adding one, and
        // the client is built with OkHttp's default settings.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(new OkHttpClient.Builder().build()));
    }

}
