/*
 * Stand-in for the remote web service the desktop service talks to (sign-in, licence, profiles,
 * profile sync, installed applications, reports, updates). It keeps everything in memory, from
 * the accounts it is given. It is a licence server stand-in: every licence it gives is refused,
 * and it holds no update.
 *
 * Run: java -cp <classes and dependencies> standin.WebServiceKt [--port N] [--account email:password]...
 *      [--accounts FILE (one email:password a line)]
 * The service then takes -Dgarvivel.ws.uri=http://127.0.0.1:N/api/v1/
 *
 * Besides the web service's calls, it takes POST /stand-in/profiles/{id}/changes with one change
 * in the sync format ({"type", "uid", "properties"}), which the next sync of that profile gets,
 * and answers GET /stand-in/devices and GET /stand-in/reports with what it received.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class WebService(port: Int, private val accounts: Map<String, String>) {

    private class Change(val time: Long, val json: JSONObject)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = ConcurrentHashMap<String, String>()
    private val profiles = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val changes = ConcurrentHashMap<String, MutableList<Change>>()
    private val devices = ConcurrentHashMap<String, MutableMap<String, String>>()
    private val reports = JSONArray()

    val uri: URI get() = URI.create("http://127.0.0.1:${server.address.port}/api/v1/")

    init {
        server.createContext("/api/v1/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, JSONObject().put("code", 1).put("message", e.toString()))
            } finally {
                exchange.close()
            }
        }
        server.createContext("/stand-in/") { exchange ->
            try {
                control(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): WebService = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v1/")
        val query = parseQuery(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val method = exchange.requestMethod
        if (method == "POST" && path == "license") return login(exchange, JSONObject(body))
        if (method == "POST" && path == "resend") return reply(exchange, 204, null)
        if (path == "invalid") return error(exchange, 400, 1, "invalid request")

        val email = exchange.requestHeaders.getFirst("X-Software-Token")?.let { tokens[it] }
            ?: return error(exchange, 403, DUID_NOT_REGISTRED, "device not registered")
        val token = exchange.requestHeaders.getFirst("X-Software-Token")
        val own = profiles.getOrPut(email) { ArrayList() }
        when {
            method == "PUT" && path == "status" ->
                reply(exchange, 200, JSONObject().put("license", license()))
            method == "GET" && path == "profiles" ->
                reply(exchange, 200, JSONArray(own.map { summary(it) }))
            method == "POST" && path == "setup/profiles" -> {
                val referenced = JSONArray()
                val items = JSONArray(body)
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val known = own.firstOrNull { it.getString("uid") == item.getString("uuid") }
                    if (item.getString("type") == "ref") {
                        if (known != null) referenced.put(JSONObject().put("date", format(System.currentTimeMillis())).put("profile", known))
                    } else if (known == null) {
                        own.add(JSONObject().put("uid", item.getString("uuid")).put("name", item.optString("name"))
                            .put("gender", item.opt("gender")).put("birth_date", item.opt("birth_date"))
                            .put("locale", item.opt("locale")).put("timezone", item.opt("timezone")))
                    }
                }
                reply(exchange, 200, referenced)
            }
            method == "PUT" && path.startsWith("profiles/") && path.endsWith("/sync") -> {
                val id = path.removePrefix("profiles/").removeSuffix("/sync")
                val from = query["from"]?.let { parse(it) } ?: 0L
                val since = changes[id].orEmpty().filter { it.time >= from }
                reply(exchange, 200, JSONArray(since.map { JSONObject(it.json.toString()).put("date", format(it.time)) }))
            }
            method == "PUT" && path == "device/applications" -> {
                val apps = devices.getOrPut(token) { ConcurrentHashMap() }
                val actions = JSONArray(body)
                for (i in 0 until actions.length()) {
                    val action = actions.getJSONObject(i)
                    if (action.getString("action") == "delete") apps.remove(action.getString("id"))
                    else apps[action.getString("id")] = action.optString("name")
                }
                reply(exchange, 204, null)
            }
            method == "POST" && path == "reports" -> {
                synchronized(reports) { reports.put(JSONObject(body)) }
                reply(exchange, 204, null)
            }
            method == "GET" && path == "update" -> reply(exchange, 204, null)
            else -> error(exchange, 404, 1, "no such call: $method $path")
        }
    }

    private fun login(exchange: HttpExchange, request: JSONObject) {
        val email = request.optString("email")
        if (accounts[email] == null || accounts[email] != request.optString("password")) {
            return error(exchange, 403, INVALID_CREDENTIALS, "invalid email or password")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = email
        reply(exchange, 200, JSONObject().put("auth_token", token).put("license", license())
            .put("profiles", JSONArray(profiles.getOrPut(email) { ArrayList() }.map { summary(it) })))
    }

    private fun control(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/stand-in/")
        when {
            exchange.requestMethod == "POST" && path.startsWith("profiles/") && path.endsWith("/changes") -> {
                val id = path.removePrefix("profiles/").removeSuffix("/changes")
                val change = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                changes.getOrPut(id) { ArrayList() }.add(Change(System.currentTimeMillis(), change))
                reply(exchange, 204, null)
            }
            path == "devices" -> reply(exchange, 200, JSONObject(devices.mapValues { JSONObject(it.value) }))
            path == "reports" -> reply(exchange, 200, synchronized(reports) { JSONArray(reports.toString()) })
            else -> reply(exchange, 404, null)
        }
    }

    /** every licence is refused: it has no type the client takes, and it has expired */
    private fun license() = JSONObject().put("type", "none").put("expired", true).put("regulatory", false)

    private fun summary(profile: JSONObject) =
        JSONObject().put("uuid", profile.getString("uid")).put("name", profile.optString("name")).put("gender", profile.opt("gender"))

    private fun error(exchange: HttpExchange, status: Int, code: Int, message: String) =
        reply(exchange, status, JSONObject().put("code", code).put("message", message))

    private fun reply(exchange: HttpExchange, status: Int, json: Any?) {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parseQuery(query: String?): Map<String, String> = query.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    companion object {
        /** the error codes of the client's ErrorCode; any other reads as unexpected */
        const val DUID_NOT_REGISTRED = 2
        const val INVALID_CREDENTIALS = 3

        private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("GMT") }

        fun format(time: Long): String = dateFormat().format(Date(time))

        fun parse(text: String): Long = dateFormat().parse(text).time
    }
}

fun main(args: Array<String>) {
    var port = 8080
    val accounts = LinkedHashMap<String, String>()
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = args[++i].toInt()
            "--account" -> args[++i].let { accounts[it.substringBefore(':')] = it.substringAfter(':') }
            "--accounts" -> File(args[++i]).readLines().filter { ':' in it }
                .forEach { accounts[it.substringBefore(':').trim()] = it.substringAfter(':').trim() }
        }
        i++
    }
    val service = WebService(port, accounts).start()
    println("web service stand-in at ${service.uri}")
}
