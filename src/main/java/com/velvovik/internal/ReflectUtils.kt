/*
 * Finds optional classes that the app may or may not include.
 */
package com.velvovik.internal

object ReflectUtils {

    /** The class, or null when it is not on the class path. */
    @JvmStatic
    fun findClass(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (e: ClassNotFoundException) {
        null
    }
}
