// Stand-in for the chat server at web.sample-host.example, which can't be had here (compiled with the tests only).
// HTTPS on 127.0.0.1:443 with stubs/chat-server.p12; stubs/hosts points the host name at it.
package vip.asviochat.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ChatServer(private val token: String) : AutoCloseable {
    @Volatile var version: String? = null
    @Volatile var hold: CountDownLatch? = null
    private val items = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/chat-server.p12").inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/h5/version.json") { exchange ->
            hold?.await(10, TimeUnit.SECONDS)
            val current = version
            if (current == null) exchange.reply(404, "") else exchange.reply(200, JSONObject().put("version", current).toString())
        }
        server.createContext("/api/inbox") { exchange ->
            if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") return@createContext exchange.reply(401, "")
            val after = exchange.requestURI.query.substringAfter("after=").toLong()
            exchange.reply(200, JSONObject().put("items", JSONArray(items.filter { it.getLong("id") > after })).toString())
        }
        server.start()
    }

    fun addItem(title: String, body: String, sessionId: String) {
        items += JSONObject().put("id", items.size + 1).put("title", title).put("body", body).put("session_id", sessionId)
    }

    override fun close() = server.stop(0)

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
