// Routes of the server replacement for the user's entries: upcoming and past pages, one entry,
// cancel, hide one, hide the whole archive and the reset of the entries counter.
package ru.garnetix.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale

fun registerEntriesRoutes(server: GarnetixServer) {

    fun own(call: Call): List<JsonObject> {
        val userId = call.requireUser().get("id").asInt
        return server.objects("entries").filter { it.get("user").asInt == userId }
    }

    fun ownEntry(call: Call): JsonObject =
        own(call).firstOrNull { it.get("id").asLong == call.long("id") } ?: throw ApiFail("not_found", "No such entry")

    // past=0: entries still to come; past=1: the archive (done or cancelled), hidden ones left out.
    server.route("GET", "user/bookings") { call ->
        val now = System.currentTimeMillis()
        val past = call.int("past") == 1
        val list = own(call).filter { !(it.get("hidden")?.asBoolean ?: false) }
            .filter { isArchived(it, now) == past }
            .sortedBy { millis(it.get("time").asString) }
            .let { if (past) it.reversed() else it }
        JsonObject().apply {
            add("list", JsonArray().apply {
                list.drop(call.int("offset")).take(call.int("limit", 20)).forEach { add(render(server, it)) }
            })
        }
    }

    server.route("GET", "booking/view") { call -> render(server, ownEntry(call)) }

    // Cancels an upcoming entry; a group entry gives its places back to the session.
    server.route("GET", "booking/remove") { call ->
        val entry = ownEntry(call)
        if (isArchived(entry, System.currentTimeMillis())) throw ApiFail("archived", "The entry is already over")
        entry.addProperty("isDeleted", true)
        entry.get("session")?.asString?.let { id ->
            server.objects("groupSessions").firstOrNull { it.get("id").asString == id }?.let {
                it.addProperty("clientCount", it.get("clientCount").asInt - entry.get("places").asInt)
            }
        }
        null
    }

    server.route("GET", "booking/hide") { call ->
        val entry = ownEntry(call)
        if (!isArchived(entry, System.currentTimeMillis())) throw ApiFail("upcoming", "Only past entries can be hidden")
        entry.addProperty("hidden", true)
        null
    }

    server.route("GET", "record/hide_all") { call ->
        val now = System.currentTimeMillis()
        own(call).filter { isArchived(it, now) }.forEach { it.addProperty("hidden", true) }
        null
    }

    // Resets a counter of the user, such as "journal" (new entries).
    server.route("GET", "badge/reset") { call ->
        call.requireUser().getAsJsonObject("badges")?.addProperty(call.param("type").orEmpty(), 0)
        null
    }
}

private fun millis(time: String): Long = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(time)!!.time

private fun isArchived(entry: JsonObject, now: Long) =
    (entry.get("isDeleted")?.asBoolean ?: false) || millis(entry.get("timeTo").asString) < now

/** An entry as the app reads it: its times in milliseconds and its company in full. */
fun render(server: GarnetixServer, entry: JsonObject) = entry.deepCopy().apply {
    addProperty("millisStart", millis(entry.get("time").asString))
    addProperty("millisEnd", millis(entry.get("timeTo").asString))
    val company = server.find("companies", entry.get("company").asInt)
    if (company != null) add("company", company) else remove("company")
    if (!has("services")) add("services", JsonArray())
}
