// Routes of the server replacement for the start of the app: countries, city search, the app's
// foreground state and the device token (the counters, user/badges, stand with the chat routes).
package ru.garnetix.server

import com.google.gson.JsonArray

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

    server.route("POST", "user/device_token") { call ->
        call.requireUser().addProperty("device_token", call.param("token")); null
    }
}
