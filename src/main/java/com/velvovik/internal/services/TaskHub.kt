/*
 * A stats endpoint of a session; it makes the tasks sent there, or none without a URL.
 */
package com.velvovik.internal.services

class TaskHub(@JvmField val casId: String, @JvmField val url: String?) {

    fun createTask(type: Int): SendTask? =
        url?.let { target -> SendTask(type, casId, null, 0, null, null).also { it.url = target } }
}
