// Routes of the server replacement for the start of the app: countries, city search, the app's
// foreground state, counters and the device token.
package ru.garnetix.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun registerCoreRoutes(server: GarnetixServer) {
    server.route("GET", "country/list") { server.list("countries") }

    // Cities of a country whose name starts with the text, case-insensitively.
    server.route("GET", "city/search") { call ->
        val name = call.param("name").orEmpty().lowercase()
        val country = call.param("country")
        JsonArray().apply {
            server.objects("cities").filter {
                (country.isNullOrEmpty() || it.get("country")?.asString.equals(country, true)) &&
                    it.get("name").asString.lowercase().startsWith(name)
            }.forEach { add(it) }
        }
    }

    server.route("GET", "app/active") { call -> call.requireUser().addProperty("active", true); null }
    server.route("GET", "app/background") { call -> call.requireUser().addProperty("active", false); null }

    // The user's unread chat messages (of the dialogs the user is in, as dialog/badges counts
    // them) and new entries (the stored count, or 0).
    server.route("GET", "user/badges") { call ->
        val user = call.requireUser()
        val id = user.get("id").asInt
        fun ids(o: JsonObject, key: String) = o.getAsJsonArray(key)?.map { it.asInt }.orEmpty()
        val dialogs = server.objects("dialogs").filter { id in ids(it, "users") && id !in ids(it, "left") }.map { it.get("id").asInt }
        JsonObject().apply {
            addProperty("chat", server.objects("messages").count {
                it.get("dialogId").asInt in dialogs && it.get("userId").asInt != id && id !in ids(it, "readBy")
            })
            addProperty("journal", user.getAsJsonObject("badges")?.get("journal")?.asInt ?: 0)
        }
    }

    server.route("POST", "user/device_token") { call ->
        call.requireUser().addProperty("device_token", call.param("token")); null
    }
}
