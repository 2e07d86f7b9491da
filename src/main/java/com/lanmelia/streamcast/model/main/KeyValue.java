/*
 * Mutable string pair whose key and value both start empty.
 */
package com.lanmelia.streamcast.model.main;

import androidx.multidex.a;

import com.google.gson.annotations.b;

public final class KeyValue {

    @b("key")
    private String key = "";

    @b("value")
    private String value = "";

    /**
     * Assigns both fields and returns this instance, so a pair can be created and filled in one
     * expression, as in new KeyValue().set("k", "v").
     */
    public final KeyValue set(String key, String value) {
        a.e(key, "key");
        a.e(value, "value");
        this.key = key;
        this.value = value;
        return this;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    public final void setKey(String key) {
        a.e(key, "<set-?>");
        this.key = key;
    }

    public final void setValue(String value) {
        a.e(value, "<set-?>");
        this.value = value;
    }
}
