package com.lanmelia.streamcast.model.config;

import com.google.gson.annotations.SerializedName;

/**
 * KeyValue config.
 */

public final class KeyValue {

    /**
     * The annotation strings are the wire keys and must keep matching the incoming data.
     */
    @SerializedName(value = "key")
    private String key = "";

    @SerializedName(value = "value")
    private String value = "";

    /**
     * Both fields are written together, and this is returned so calls can be chained.
     */
    public final KeyValue set(String key, String value) {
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
        this.key = key;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
