/*
 * Parameters kept in a map, read and written by key.
 */
package com.velvovik.internal.content

import java.util.HashMap

open class MapExtras(@JvmField val map: HashMap<String, Any?>) {

    fun getParameter(key: String): Any? = map[key]

    fun setParameter(key: String, value: Any?) {
        map[key] = value
    }

    open fun getUnitLabel(): String? = null
}
