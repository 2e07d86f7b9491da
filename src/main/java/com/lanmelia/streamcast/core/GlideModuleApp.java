package com.lanmelia.streamcast.core;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.m_2;

import java.io.InputStream;

import k3.a_2;

import l6.g_2;

import wd.a0_2;
import wd.z_2;

public final class GlideModuleApp extends a_2 {

    /**
     * The client is built once per call and shared by the stream loader registered below.
     */
    @Override
    public final void q(Context context, Glide glide, m_2 registry) {
        i1.a_2.e(glide, "glide");
        z_2 client = new g_2().b();
        registry.i(InputStream.class, new w2.b_2(new a0_2(client)));
    }

}
