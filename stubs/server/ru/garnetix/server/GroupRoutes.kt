// Routes of the server replacement for group sessions: a company's group services, one service,
// its sessions with the places left, the place list of chosen sessions and the booking of places.
package ru.garnetix.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun registerGroupRoutes(server: GarnetixServer) {

    fun services(company: Int) = server.objects("groupServices").filter { it.get("company").asInt == company }

    fun sessions(company: Int) = server.objects("groupSessions").filter { it.get("company").asInt == company }

    /** Places still free in a session; 0 places in total means no limit. */
    fun left(session: JsonObject) = session.get("max").asInt - session.get("clientCount").asInt

    server.route("GET", "groupbooking/service_list") { call ->
        val all = services(call.int("company"))
        val offset = call.int("offset")
        JsonArray().apply { all.drop(offset).take(call.int("limit", 20)).forEach { add(it) } }
    }

    server.route("GET", "groupbooking/service_item") { call ->
        services(call.int("company")).firstOrNull { it.get("id").asString == call.param("service") }
            ?: throw ApiFail("not_found", "No such service")
    }

    // The sessions of a service, a row per day.
    server.route("GET", "groupbooking/booking_list") { call ->
        val service = call.param("service")
        val byDay = sessions(call.int("company")).filter { it.get("service").asString == service }
            .sortedBy { it.get("time").asString }
            .groupBy { it.get("time").asString.substringBefore(' ') }
        JsonArray().apply {
            byDay.forEach { (day, list) ->
                add(JsonObject().apply {
                    addProperty("name", day)
                    add("bookings", JsonArray().apply { list.forEach { add(it) } })
                })
            }
        }
    }

    server.route("GET", "groupbooking/place_list") { call ->
        val ids = call.param("bookings").orEmpty().split(",")
        JsonObject().apply {
            add("bookings", JsonArray().apply {
                sessions(call.int("company")).filter { it.get("id").asString in ids }.forEach { add(it) }
            })
        }
    }

    // Books the places of each session for the user; more than what is left is refused whole.
    server.route("POST", "groupbooking/confirm") { call ->
        val user = call.requireUser()
        val company = call.int("company")
        // Form fields bookings[<session id>] = places.
        val wanted = call.form.filterKeys { it.startsWith("bookings[") }
            .mapKeys { it.key.removePrefix("bookings[").removeSuffix("]") }.mapValues { it.value.toInt() }
        val chosen = wanted.map { (id, count) ->
            val session = sessions(company).firstOrNull { it.get("id").asString == id }
                ?: throw ApiFail("not_found", "No such session")
            val limitless = session.get("max").asInt == 0
            if (count < 1 || (!limitless && count > left(session))) throw ApiFail("places", "Not enough places")
            session to count
        }
        if (chosen.isEmpty()) throw ApiFail("empty", "Nothing chosen")
        chosen.forEach { (session, count) ->
            session.addProperty("clientCount", session.get("clientCount").asInt + count)
            server.list("entries").add(groupEntry(server, user, session, count))
        }
        null
    }
}

/** An entry of the user for [count] places of a group session: the group service is its one service. */
private fun groupEntry(server: GarnetixServer, user: JsonObject, session: JsonObject, count: Int) = JsonObject().apply {
    val service = server.objects("groupServices").first { it.get("id").asString == session.get("service").asString }
    addProperty("id", server.nextId("entries"))
    addProperty("user", user.get("id").asInt)
    addProperty("company", session.get("company").asInt)
    addProperty("session", session.get("id").asString)
    addProperty("places", count)
    addProperty("isGroup", true)
    addProperty("serviceName", session.get("name").asString)
    addProperty("workerName", session.get("workerUsername")?.asString)
    addProperty("time", session.get("time").asString)
    addProperty("timeTo", session.get("timeTo").asString)
    val cost = (session.get("cost")?.asDouble ?: 0.0) * count
    addProperty("cost", cost)
    add("currency", service.get("currency"))
    add("services", JsonArray().apply {
        add(JsonObject().apply {
            add("id", service.get("id")); add("name", service.get("name")); addProperty("cost", cost)
            add("floating", service.get("costFloating")); add("time", service.get("duration"))
        })
    })
}
