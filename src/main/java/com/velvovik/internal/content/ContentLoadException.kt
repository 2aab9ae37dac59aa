/*
 * Load error with code 0 whose text combines the base description with the formatted cause
 * throwable.
 */
package com.velvovik.internal.content

import ads.SdkError
import com.velvovik.internal.ErrorFormatter

class ContentLoadException(title: String, @JvmField val cause: Throwable) : SdkError(0, title) {

    override fun toString(): String {
        val builder = StringBuilder().append(super.description()).append("\nCause: ")
        return ErrorFormatter.appendTo(cause, builder)
    }
}
