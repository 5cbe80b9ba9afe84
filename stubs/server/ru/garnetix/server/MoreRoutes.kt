// Routes of the server replacement for the More tab: the user's summary, balances, bonus cards,
// discounts and their operations, the profile (save, delete) and the app's changelog.
package ru.garnetix.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun registerMoreRoutes(server: GarnetixServer) {

    fun owned(name: String, call: Call): List<JsonObject> {
        val id = call.requireUser().get("id").asInt
        return server.objects(name).filter { it.get("user").asInt == id }
    }

    fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }

    // Per currency, the sum of the amounts: [{value, iso}].
    fun totals(items: List<JsonObject>, amount: (JsonObject) -> Double) = array(
        items.groupBy { it.getAsJsonObject("currency").get("iso").asString }.map { (iso, list) ->
            JsonObject().apply { addProperty("value", list.sumOf(amount)); addProperty("iso", iso) }
        }
    )

    server.route("GET", "user/info") { call ->
        JsonObject().apply {
            add("balance", totals(owned("balances", call)) { it.get("balance").asDouble })
            add("bonus", totals(owned("bonus_cards", call)) { it.getAsJsonObject("bonus").get("balance").asDouble })
        }
    }

    server.route("GET", "user/balance") { call -> JsonObject().apply { add("bonuses", array(owned("balances", call))) } }

    server.route("GET", "user/bonuses") { call -> JsonObject().apply { add("bonuses", array(owned("bonus_cards", call))) } }

    server.route("GET", "user/discount") { call -> JsonObject().apply { add("discounts", array(owned("discounts", call))) } }

    // The operations of one of the user's balances or bonus cards, newest first, by limit and offset.
    fun operations(kind: String, accounts: String) = { call: Call ->
        val id = call.int("id")
        if (owned(accounts, call).none { it.get("id").asInt == id }) throw ApiFail("NOT_FOUND", "No such account")
        val list = server.objects("operations")
            .filter { it.get("kind").asString == kind && it.get("account").asInt == id }
            .sortedByDescending { it.get("date").asString }
            .drop(call.int("offset")).take(call.int("limit", 20))
        JsonObject().apply { add("list", array(list)) }
    }
    server.route("GET", "user/balance_operations", operations("balance", "balances"))
    server.route("GET", "user/bonus_operations", operations("bonus", "bonus_cards"))

    // A new icon is an uploaded file's id; the user gets that file's address.
    server.route("POST", "user/save") { call ->
        val user = call.requireUser()
        call.param("icon")?.let {
            user.addProperty("icon", call.request.requestUrl!!.newBuilder().encodedPath("/files/$it").query(null).build().toString())
        }
        call.param("name")?.let { user.addProperty("name", it) }
        user
    }

    server.route("POST", "user/delete") { call ->
        val user = call.requireUser()
        server.list("users").remove(user)
        null
    }

    // With a version: the versions newer than it; without: all. Newest first, by limit and offset.
    server.route("GET", "app/changelog") { call ->
        val after = call.param("version")?.toIntOrNull()
        val list = server.objects("versions")
            .filter { after == null || it.get("version").asString.toInt() > after }
            .sortedByDescending { it.get("version").asString.toInt() }
            .drop(call.int("offset")).take(call.int("limit", 20))
        JsonObject().apply { add("list", array(list)) }
    }
}
