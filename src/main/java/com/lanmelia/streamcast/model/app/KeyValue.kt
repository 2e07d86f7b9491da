/*
 * A mutable key and value string pair; set fills both and returns the same instance, so
 * construction chains.
 */
package com.lanmelia.streamcast.model.app

import d9.b_2

class KeyValue {
    @b_2("key")
    var key = ""

    @b_2("value")
    var value = ""

    fun set(key: String, value: String): KeyValue {
        this.key = key
        this.value = value
        return this
    }
}
