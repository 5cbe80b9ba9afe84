// The replacement of the booking platform's server, for tests and the launcher: an HTTP server
// on 127.0.0.1 (okhttp's MockWebServer) whose routes compute every answer from in-memory state
// seeded from stubs/server/data.json.
package ru.garnetix.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.URLDecoder
import java.util.Collections

/** A request as the routes see it: path parameters, query and form fields, and the signed-in user. */
class Call(val request: RecordedRequest, val pathParams: Map<String, String>, val server: GarnetixServer) {
    val query: Map<String, String> = parse(request.requestUrl?.encodedQuery)
    val form: Map<String, String> =
        if (request.getHeader("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true)
            parse(request.body.clone().readUtf8()) else emptyMap()

    /** A parameter from the path, the query or the form. */
    fun param(name: String): String? = pathParams[name] ?: form[name] ?: query[name]
    fun int(name: String, default: Int = 0): Int = param(name)?.toDoubleOrNull()?.toInt() ?: default
    fun long(name: String, default: Long = 0): Long = param(name)?.toDoubleOrNull()?.toLong() ?: default

    /** The signed-in user's object in state, or null. */
    val user: JsonObject?
        get() = server.userByToken(request.getHeader("Authorization"))

    /** The signed-in user, or the auth error the app checks for. */
    fun requireUser(): JsonObject = user ?: throw ApiFail("auth", "Sign in first")

    private fun parse(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate {
            val i = it.indexOf('=')
            val k = if (i < 0) it else it.substring(0, i)
            val v = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
}

/** An error answer: {isError: true, error: {code, message}}. */
class ApiFail(val code: String, message: String) : RuntimeException(message)

class GarnetixServer(dataFile: File = File("stubs/server/data.json")) {

    val gson = Gson()
    /** The whole state: the data file's top-level lists and objects, changed by the routes. */
    val state: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    /** Every request that reached the server, in order ("GET /api/app/active/"). */
    val log: MutableList<String> = Collections.synchronizedList(ArrayList())

    private class Route(val method: String, val pattern: List<String>, val handler: (Call) -> Any?)
    private val routes = ArrayList<Route>()
    private val web = MockWebServer()

    init {
        registerCoreRoutes(this)
        // sign-in
        registerSignInRoutes(this)
        // home
        registerHomeRoutes(this)
        // catalog
        registerCatalogRoutes(this)
        // company
        registerCompanyRoutes(this)
        // booking
        registerBookingRoutes(this)
        // group sessions
        registerGroupRoutes(this)
        // entries
        registerEntriesRoutes(this)
        // chats
        registerChatRoutes(this)
        // more
        registerMoreRoutes(this)
    }

    /** Adds a route under /api/; {name} in [path] matches one segment. The handler returns the "data". */
    fun route(method: String, path: String, handler: (Call) -> Any?) {
        routes.add(Route(method, path.trim('/').split('/'), handler))
    }

    /** A list of the state, created empty when missing. */
    fun list(name: String): JsonArray = state.getAsJsonArray(name) ?: JsonArray().also { state.add(name, it) }

    fun objects(name: String): List<JsonObject> = list(name).map { it.asJsonObject }

    fun find(name: String, id: Number): JsonObject? = objects(name).firstOrNull { it.get("id")?.asLong == id.toLong() }

    fun nextId(name: String): Int = (objects(name).maxOfOrNull { it.get("id")?.asInt ?: 0 } ?: 0) + 1

    fun userByToken(token: String?): JsonObject? =
        if (token.isNullOrEmpty()) null else objects("users").firstOrNull { it.get("token")?.asString == token }

    fun toJson(value: Any?): JsonElement = when (value) {
        null, Unit -> JsonNull.INSTANCE
        is JsonElement -> value
        else -> gson.toJsonTree(value)
    }

    /** The base address the app's DNS setting points at. */
    fun start(): String {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        web.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        return web.url("/").toString()
    }

    fun shutdown() = web.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        log.add("${request.method} $path")
        val segments = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        if (segments.firstOrNull() == "files") return files(request, segments.drop(1))
        if (segments.firstOrNull() != "api") return MockResponse().setResponseCode(404)
        val rest = segments.drop(1)
        for (route in routes) {
            if (route.method != request.method || route.pattern.size != rest.size) continue
            val params = HashMap<String, String>()
            val match = route.pattern.indices.all { i ->
                val p = route.pattern[i]
                if (p.startsWith("{")) { params[p.trim('{', '}')] = rest[i]; true } else p == rest[i]
            }
            if (!match) continue
            val envelope = JsonObject()
            try {
                val data = synchronized(this) { route.handler(Call(request, params, this)) }
                envelope.addProperty("isError", false)
                envelope.add("data", toJson(data))
            } catch (fail: ApiFail) {
                envelope.addProperty("isError", true)
                envelope.add("error", JsonObject().apply {
                    addProperty("code", fail.code)
                    addProperty("message", fail.message)
                })
            }
            // Links the data names on this server ("/files/cut-1") go out whole, as the app loads them.
            return MockResponse().setHeader("Content-Type", "application/json")
                .setBody(envelope.toString().replace("\"/files/", "\"" + web.url("/files/")))
        }
        return MockResponse().setResponseCode(404)
    }

    /**
     * Uploaded files: POST /files/upload stores the multipart's file, GET /files/{id} serves it back;
     * GET /files/{name} serves the seeded picture stubs/server/files/{name}.png.
     */
    private val stored = HashMap<Int, ByteArray>()
    private val names = HashMap<Int, String>()

    /** The name an uploaded file came with ("" if none). */
    fun fileName(id: Int): String = names[id].orEmpty()

    private fun files(request: RecordedRequest, rest: List<String>): MockResponse {
        if (request.method == "POST" && rest == listOf("upload")) {
            val id = synchronized(stored) { (stored.keys.maxOrNull() ?: 0) + 1 }
            val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "").orEmpty()
            var name = ""
            stored[id] = if (boundary.isEmpty()) request.body.readByteArray()
                else okhttp3.MultipartReader(request.body, boundary).use { reader ->
                    val part = reader.nextPart()!!
                    name = part.headers["Content-Disposition"].orEmpty().substringAfter("filename=\"", "").substringBefore('"')
                    part.body.readByteArray()
                }
            names[id] = name
            // The link keeps the file's extension, so the app can tell images from other files.
            val extension = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
            val image = JsonObject().apply {
                addProperty("id", id)
                addProperty("link", web.url("/files/$id$extension").toString())
            }
            val envelope = JsonObject().apply { addProperty("isError", false); add("data", image) }
            return MockResponse().setHeader("Content-Type", "application/json").setBody(envelope.toString())
        }
        val bytes = rest.singleOrNull()?.substringBefore('.')?.toIntOrNull()?.let { stored[it] }
            ?: rest.singleOrNull()?.let { File("stubs/server/files/$it.png") }?.takeIf { it.isFile }?.readBytes()
            ?: return MockResponse().setResponseCode(404)
        return MockResponse().setBody(okio.Buffer().write(bytes))
    }
}
