/*
 * Declares four native methods on Core that each take a Context; their bodies come from native
 * code bound through JNI, not from Java.
 */
package com.lanmelia.streamcast.core;

import android.content.Context;

public final class Core {

    public final native boolean validator(Context context, String data);
    public final native boolean application(Context context, String uid, String sign);
    public final native String decryptor(Context context, String data, String key);
    public final native String signature(Context context, String salt, String data);

}
