/*
 * Anything that prefixes its debug log lines with a tag.
 */
package com.velvovik.mediation

interface DebugUnit {
    val logTag: String
}
