/*
 * Declares four native methods taking a Context and input strings; calling any fails with
 * UnsatisfiedLinkError unless a library providing them is loaded.
 */
package com.lanmelia.streamcast.utility;

import android.content.Context;

public final class Core {

    public final native boolean application(Context context, String input, String key);

    public final native String decryptor(Context context, String input, String key);

    public final native String signature(Context context, String input, String key);

    public final native boolean validator(Context context, String input);
}
