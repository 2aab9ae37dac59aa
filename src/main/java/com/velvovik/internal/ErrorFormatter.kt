/*
 * Appends a throwable's class and message to a builder and returns the text.
 */
package com.velvovik.internal

object ErrorFormatter {

    @JvmStatic
    fun appendTo(throwable: Throwable, builder: StringBuilder): String =
        builder.append(throwable.javaClass.name).append(": ").append(throwable.message).toString()
}
