// Routes of the server replacement for the Home tab: the home blocks of a city, the city change,
// deals, examples of work with likes, and certificates (catalog, templates, prepare and check; the
// payment itself is billing, whose page never pays).
package ru.garnetix.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlin.math.hypot

fun registerHomeRoutes(server: GarnetixServer) {

    fun arrayOf(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    fun page(items: List<JsonElement>, call: Call) =
        arrayOf(items.drop(call.int("offset")).take(call.int("limit", items.size)))

    fun inCity(name: String, city: Int) = server.objects(name).filter { city == 0 || it.get("city")?.asInt == city }

    fun likedBy(user: JsonObject?, example: JsonObject) =
        user != null && user.getAsJsonArray("liked_examples")?.any { it.asInt == example.get("id").asInt } == true

    // An example as the app reads it: the like flag is the signed-in user's.
    fun example(user: JsonObject?, e: JsonObject) = e.deepCopy().apply { addProperty("isFavorite", likedBy(user, e)) }

    // A template as the city catalog shows it, with its company's short form.
    fun form(t: JsonObject) = JsonObject().apply {
        addProperty("id", t.get("id").asInt)
        add("backgroundCityTemplate", t.get("background"))
        add("uIPrice", t.get("uIPrice"))
        add("uIDiscount", t.get("uIDiscount"))
        val company = server.find("companies", t.get("company").asInt)
        add("company", JsonObject().apply {
            addProperty("id", t.get("company").asInt)
            add("icon", company?.getAsJsonObject("images")?.get("small") ?: t.get("companyIcon"))
            add("companyName", company?.get("name") ?: t.get("companyName"))
            add("rating", company?.get("rating") ?: t.get("rating"))
        })
    }

    // The home blocks of the city; VIP companies nearest to the given location first.
    server.route("GET", "home") { call ->
        val city = call.int("city")
        if (city != 0 && server.find("cities", city) == null) throw ApiFail("CITY_NOT_FOUND", "No such city")
        val lat = call.param("lat")?.toDoubleOrNull()
        val lng = call.param("lng")?.toDoubleOrNull()
        val vip = inCity("companies", city).filter { it.get("vip")?.asBoolean == true }
            .sortedBy { c ->
                val p = c.getAsJsonObject("latLng")
                if (lat == null || lng == null || p == null) 0.0
                else hypot(p.get("latitude").asDouble - lat, p.get("longitude").asDouble - lng)
            }
            .map { c ->
                JsonObject().apply {
                    add("id", c.get("id"))
                    add("name", c.get("name"))
                    add("image", c.get("images"))
                    add("categories", c.get("categories"))
                    add("categoriesString", c.get("categoriesString"))
                    addProperty("vipStatus", true)
                    addProperty("workerID", c.get("workerID")?.asInt ?: 0)
                }
            }
        JsonObject().apply {
            add("categories", server.list("categories"))
            add("banners", arrayOf(inCity("banners", city)))
            add("vip", arrayOf(vip))
            add("deals", arrayOf(inCity("deals", city).take(10)))
            add("examples", arrayOf(inCity("examples", city).take(9).map { example(call.user, it) }))
            add("certificates", arrayOf(inCity("certificate_templates", city).take(5).map { form(it) }))
        }
    }

    // The user's city changes to a known one.
    server.route("GET", "city/change/{id}") { call ->
        val city = server.find("cities", call.int("id")) ?: throw ApiFail("CITY_NOT_FOUND", "No such city")
        call.user?.addProperty("city", city.get("id").asInt)
        city
    }

    server.route("GET", "shares/list") { call -> page(inCity("deals", call.int("city")), call) }

    // Opening a deal counts a view.
    server.route("GET", "shares/view/{id}") { call ->
        val deal = server.find("deals", call.int("id")) ?: throw ApiFail("NOT_FOUND", "No such deal")
        deal.addProperty("viewedCount", (deal.get("viewedCount")?.asInt ?: 0) + 1)
        deal.deepCopy().apply {
            server.find("companies", deal.getAsJsonObject("company").get("id").asInt)?.let { add("company", it) }
        }
    }

    // Examples of the city or of one company, newest first; "favorite" keeps the user's liked ones.
    server.route("GET", "examples/list") { call ->
        val company = call.int("company")
        val favorite = call.param("favorite") == "1" || call.param("favorite") == "true"
        val user = if (favorite) call.requireUser() else call.user
        val items = server.objects("examples")
            .filter { company == 0 || it.get("companyId").asInt == company }
            .filter { !favorite || likedBy(user, it) }
            .sortedByDescending { it.get("id").asInt }
            .map { example(user, it) }
        JsonObject().apply { add("examples", page(items, call)) }
    }

    // Likes or unlikes an example for the user; the count follows.
    server.route("GET", "examples/favorite") { call ->
        val user = call.requireUser()
        val example = server.find("examples", call.int("id")) ?: throw ApiFail("NOT_FOUND", "No such example")
        val liked = user.getAsJsonArray("liked_examples") ?: JsonArray().also { user.add("liked_examples", it) }
        val was = likedBy(user, example)
        if (was) liked.remove(liked.first { it.asInt == example.get("id").asInt }) else liked.add(example.get("id").asInt)
        example.addProperty("favoritesCount", (example.get("favoritesCount")?.asInt ?: 0) + if (was) -1 else 1)
        example(user, example)
    }

    server.route("POST", "certificate/catalog") { call -> arrayOf(inCity("certificate_templates", call.int("city_id")).map { form(it) }) }

    server.route("GET", "certificate/templates") { call ->
        arrayOf(server.objects("certificate_templates").filter { it.get("company").asInt == call.int("company") })
    }

    server.route("GET", "certificate/template") { call ->
        server.objects("certificate_templates").firstOrNull {
            it.get("id").asInt == call.int("template_id") && it.get("company").asInt == call.int("company")
        } ?: throw ApiFail("NOT_FOUND", "No such certificate")
    }

    // A new unpaid certificate of the user and the address of its payment page.
    server.route("GET", "certificate/prepare") { call ->
        val user = call.requireUser()
        val template = server.objects("certificate_templates").firstOrNull {
            it.get("id").asInt == call.int("template_id") && it.get("company").asInt == call.int("company")
        } ?: throw ApiFail("NOT_FOUND", "No such certificate")
        val id = "C" + server.nextId("certificates")
        server.list("certificates").add(JsonObject().apply {
            addProperty("id", server.nextId("certificates"))
            addProperty("certificate", id)
            addProperty("template", template.get("id").asInt)
            addProperty("user", user.get("id").asInt)
            addProperty("paid", false)
        })
        val url = call.request.requestUrl!!.newBuilder().encodedPath("/api/certificate/pay/$id").query(null).build()
        JsonObject().apply {
            addProperty("certificate", id)
            addProperty("url", url.toString())
        }
    }

    // The billing stand-in's payment page: it takes no payment.
    server.route("GET", "certificate/pay/{id}") { call ->
        val c = server.objects("certificates").firstOrNull { it.get("certificate").asString == call.param("id") }
            ?: throw ApiFail("NOT_FOUND", "No such certificate")
        JsonObject().apply { add("paid", c.get("paid")) }
    }

    server.route("GET", "certificate/check") { call ->
        val c = server.objects("certificates").firstOrNull { it.get("certificate").asString == call.param("certificate") }
            ?: throw ApiFail("NOT_FOUND", "No such certificate")
        JsonObject().apply {
            add("certificate", c.get("certificate"))
            add("paid", c.get("paid"))
        }
    }
}
