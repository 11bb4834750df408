/*
 * Stand-in for the shop's web server (https://portal.example/ and https://shop.example/), which
 * cannot be had here. It serves on 127.0.0.1 the files of a folder that its caller fills (version.txt,
 * changelog.txt, ...), answers 200 for the root and any other folder and 404 for what is missing,
 * and points the app's https requests for those two hosts at itself: their addresses in the code
 * stay as they are.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

class ShopServer(private val dir: File) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val file = File(dir, it.requestURI.path)
                val body = if (file.isFile) file.readBytes() else ByteArray(0)
                it.sendResponseHeaders(if (file.exists()) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
                it.responseBody.write(body)
            }
        }
        server.start()
        // URL takes one handler factory per JVM; the port lives in a system property, which every
        // Robolectric sandbox of this JVM shares.
        if (System.getProperty(PORT) == null) {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Hosts else null }
        }
        System.setProperty(PORT, server.address.port.toString())
    }

    /** Stops answering: the app's next request to the two hosts finds nothing listening. */
    override fun close() = server.stop(0)

    private object Hosts : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (url.host != "portal.example" && url.host != "shop.example") throw IOException("no network to ${url.host} here")
            return URL("http", "127.0.0.1", System.getProperty(PORT).toInt(), url.file).openConnection()
        }
    }

    companion object {
        const val PORT = "welrovio.stub.port"
    }
}
