// Stand-in for the cloud sync service that SilentSyncJobService uploads to, which can't be had
// here: a small working server on 127.0.0.1, written from its caller postJson. It stores each
// tenant's sales by receiptNumber and audit events by eventId, so a batch posted again adds no
// duplicates.
package cloudsync

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

class CloudSyncService : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sales = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()
    private val events = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()

    /** The headers of the last request that was stored. */
    @Volatile
    var lastHeaders: Headers? = null
        private set

    /** Runs on the server's thread after a request is read and before it is answered. */
    @Volatile
    var beforeAnswer: () -> Unit = {}

    /** The address to hand the app as its cloudBaseUrl. */
    val baseUrl: String

    init {
        server.createContext("/") { exchange ->
            val status = try {
                store(exchange)
            } catch (_: JSONException) {
                400
            }
            beforeAnswer()
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    fun sales(tenantId: String): Map<String, JSONObject> = sales[tenantId].orEmpty()

    fun events(tenantId: String): Map<String, JSONObject> = events[tenantId].orEmpty()

    private fun store(exchange: HttpExchange): Int {
        val (listName, idName, store) = when (exchange.requestURI.path) {
            "/api/duka/sync/sales/batch" -> Triple("sales", "receiptNumber", sales)
            "/api/duka/sync/audit" -> Triple("events", "eventId", events)
            else -> return 404
        }
        if (exchange.requestMethod != "POST") return 405
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val tenantId = body.getString("tenantId")
        if (tenantId.isEmpty() || tenantId != exchange.requestHeaders.getFirst("X-Tenant-Id")) return 400
        val rows = body.getJSONArray(listName)
        val byId = (0 until rows.length()).map { rows.getJSONObject(it) }.associateBy { it.getString(idName) }
        store.getOrPut(tenantId) { ConcurrentHashMap() }.putAll(byId)
        lastHeaders = exchange.requestHeaders
        return 200
    }

    override fun close() = server.stop(0)
}
