/*
 * Stand-in for the stats server that the hubs send tasks to: an HTTP endpoint on a free loopback
 * port that keeps and prints the JSON it receives.
 */
package com.velvovik.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StatsServer : AutoCloseable {

    @JvmField
    val received = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://" + server.address.hostString + ":" + server.address.port + "/"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            println("Stats server received ${exchange.requestURI}: $body")
            received.add(JSONObject(body))
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    /** The tasks of this type received so far, waiting up to five seconds for the first. */
    fun awaitType(type: Int): List<JSONObject> {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end && received.none { it.getInt("type") == type })
            Thread.sleep(20)
        return received.filter { it.getInt("type") == type }
    }

    override fun close() = server.stop(0)
}
