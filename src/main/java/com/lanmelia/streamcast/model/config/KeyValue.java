package com.lanmelia.streamcast.model.config;

import i1.a_2;

import ya.b_2;

/**
 * KeyValue config.
 */

public final class KeyValue {

    /**
     * The annotation strings are the wire keys and must keep matching the incoming data.
     */
    @b_2(value = "key")
    private String key = "";

    @b_2(value = "value")
    private String value = "";

    /**
     * Both arguments pass through a_2.e before either field is written, and this is returned so
     * calls can be chained.
     */
    public final KeyValue set(String key, String value) {
        a_2.e(key, "key");
        a_2.e(value, "value");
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
        a_2.e(key, "<set-?>");
        this.key = key;
    }

    public final void setValue(String value) {
        a_2.e(value, "<set-?>");
        this.value = value;
    }
}
