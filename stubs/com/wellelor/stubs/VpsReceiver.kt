// Stands in for the user's own HTTPS server: it keeps each export posted with its bearer token.
// Its key and the client's trust come from the JVM's standard javax.net.ssl settings (pom.xml).
package com.wellelor.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext

class VpsReceiver(token: String) : AutoCloseable {
    val received = CopyOnWriteArrayList<ByteArray>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            val allowed = exchange.requestHeaders.getFirst("Authorization") == "Bearer $token"
            if (allowed) received += body
            exchange.sendResponseHeaders(if (allowed) 204 else 401, -1)
            exchange.close()
        }
        server.start()
    }

    /** The address the app is given: the certificate is for localhost. */
    val address get() = "https://localhost:${server.address.port}/export"

    override fun close() = server.stop(0)
}
