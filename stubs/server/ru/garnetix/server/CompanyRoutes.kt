// Routes of the server replacement for the company page: the page itself (the company with its
// widgets' data and the signed-in client's balance), favourites, reviews (paged, add, remove),
// complaints, services, one service's description, and a worker's services.
// State: "companies" (shared with the catalog) overlaid by "company_info" (the page's extra fields),
// "workers" (shared with booking: each worker's services as offers), "service_details" (category,
// description, gallery of a service), "reviews", "company_clients", "complaints"; a user's
// favourites are the ids in the user's "favorites" list.
package ru.garnetix.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

fun registerCompanyRoutes(server: GarnetixServer) {

    fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    fun company(id: Int): JsonObject {
        val base = server.find("companies", id)
        val info = server.find("company_info", id)
        if (base == null && info == null) throw ApiFail("not_found", "No such company")
        return (base?.deepCopy() ?: JsonObject()).apply { info?.entrySet()?.forEach { (k, v) -> add(k, v.deepCopy()) } }
    }

    fun workers(companyId: Int) = server.objects("workers").filter { it.get("company")?.asInt == companyId }

    fun workerJson(w: JsonObject) = JsonObject().apply {
        for (key in listOf("id", "username", "image", "category")) w.get(key)?.let { add(key, it) }
    }

    /** A service as a worker offers it, with the service's own details. */
    fun serviceJson(offer: JsonObject): JsonObject = offer.deepCopy().apply {
        server.find("service_details", offer.get("id").asInt)?.entrySet()?.forEach { (k, v) ->
            if (k != "id" && k != "company") add(k, v.deepCopy())
        }
    }

    /** The company's services: every service one of its workers offers, once, in id order. */
    fun services(companyId: Int, workerId: Int = 0): List<JsonObject> = workers(companyId)
        .filter { workerId == 0 || it.get("id").asInt == workerId }
        .flatMap { w -> w.getAsJsonArray("services")?.map { it.asJsonObject } ?: emptyList() }
        .distinctBy { it.get("id").asInt }.sortedBy { it.get("id").asInt }.map { serviceJson(it) }

    fun reviewsOf(companyId: Int) = server.objects("reviews").filter { it.get("company").asInt == companyId }

    /** A review as the user sees it: "my" marks the user's own. */
    fun reviewJson(review: JsonObject, user: JsonObject?) = review.deepCopy().apply {
        addProperty("my", user != null && review.get("user")?.asInt == user.get("id").asInt)
    }

    fun favorites(call: Call): JsonArray = call.requireUser().let { user ->
        user.getAsJsonArray("favorites") ?: JsonArray().also { user.add("favorites", it) }
    }

    // The company page: rating and count from the reviews, the first reviews (the user's own
    // first), the first services with their total, the workers, deals, certificates, examples and
    // group services of the company, the favourite mark and the client's balance and bonuses.
    server.route("GET", "company/info/{id}") { call ->
        val id = call.int("id")
        val user = call.user
        val page = company(id)
        val reviews = reviewsOf(id)
        page.addProperty("ratingCount", reviews.size)
        page.addProperty("rating", if (reviews.isEmpty()) 0f else reviews.map { it.get("rating").asFloat }.average().toFloat())
        val mine = reviews.filter { user != null && it.get("user")?.asInt == user.get("id").asInt }
        page.add("reviews", array((mine + (reviews - mine.toSet())).take(5).map { reviewJson(it, user) }))
        val services = services(id)
        page.add("services", JsonObject().apply {
            add("list", array(services.take(5)))
            addProperty("count", services.size)
        })
        page.add("workers", array(workers(id).map { workerJson(it) }))
        page.add("deals", array(server.objects("deals").filter { it.getAsJsonObject("company")?.get("id")?.asInt == id }))
        page.add("certificates", array(server.objects("certificate_templates").filter { it.get("company")?.asInt == id }
            .map { t -> JsonObject().apply { add("id", t.get("id")); add("name", t.get("name")) } }))
        val examples = server.objects("examples").filter { it.get("companyId")?.asInt == id }
        page.add("examples", array(examples.take(6).map { e ->
            JsonObject().apply { add("small", e.get("image")); add("big", e.get("image")) }
        }))
        page.addProperty("examplesCount", examples.size)
        val groups = server.objects("groupServices").filter { it.get("company")?.asInt == id }
        page.add("groupServices", array(groups.take(3)))
        page.addProperty("groupServicesCount", groups.size)
        if (groups.isNotEmpty()) page.addProperty("isGroupServicesEnabled", true)
        if (user != null) {
            page.addProperty("isFavorites", user.getAsJsonArray("favorites")?.any { it.asInt == id } == true)
            server.objects("company_clients").firstOrNull {
                it.get("company").asInt == id && it.get("user").asInt == user.get("id").asInt
            }?.let { client ->
                page.add("clientInfo", JsonObject().apply { add("balance", client.get("balance")); add("bonus", client.get("bonus")) })
            }
        }
        page
    }

    server.route("GET", "company/favorite/add") { call ->
        val id = call.int("company")
        company(id)
        favorites(call).apply { remove(JsonPrimitive(id)); add(id) }
        null
    }

    server.route("GET", "company/favorite/remove") { call ->
        favorites(call).remove(JsonPrimitive(call.int("company")))
        null
    }

    // A page of all reviews, the user's own first, then newest first; the user's own also apart.
    server.route("GET", "company/reviews/{id}") { call ->
        val user = call.user
        val all = reviewsOf(call.int("id")).sortedByDescending { it.get("id").asInt }
        val mine = all.filter { user != null && it.get("user")?.asInt == user.get("id").asInt }
        val page = (mine + (all - mine.toSet())).drop(call.int("offset")).take(call.int("limit", 20))
        JsonObject().apply {
            add("reviews", array(page.map { reviewJson(it, user) }))
            add("myReviews", array(mine.map { reviewJson(it, user) }))
        }
    }

    // One review per user and company: a new one replaces the user's previous review.
    server.route("POST", "review/add") { call ->
        val user = call.requireUser()
        val companyId = call.int("company")
        company(companyId)
        val rating = call.int("rating")
        if (rating !in 1..5) throw ApiFail("rating", "Rate from 1 to 5")
        val reviews = server.list("reviews")
        reviews.removeAll { it.asJsonObject.get("company").asInt == companyId && it.asJsonObject.get("user")?.asInt == user.get("id").asInt }
        val review = JsonObject().apply {
            addProperty("id", server.nextId("reviews"))
            addProperty("company", companyId)
            addProperty("user", user.get("id").asInt)
            addProperty("userName", user.get("name")?.asString)
            addProperty("rating", rating)
            addProperty("text", call.param("text"))
        }
        reviews.add(review)
        reviewJson(review, user)
    }

    server.route("GET", "review/remove") { call ->
        val user = call.requireUser()
        val review = server.find("reviews", call.int("id")) ?: throw ApiFail("not_found", "No such review")
        if (review.get("user")?.asInt != user.get("id").asInt) throw ApiFail("forbidden", "Not your review")
        server.list("reviews").remove(review)
        null
    }

    server.route("POST", "complaint/add") { call ->
        val user = call.requireUser()
        company(call.int("company"))
        val text = call.param("text").orEmpty()
        if (text.isBlank()) throw ApiFail("empty", "Write what is wrong")
        server.list("complaints").add(JsonObject().apply {
            addProperty("id", server.nextId("complaints"))
            addProperty("user", user.get("id").asInt)
            addProperty("company", call.int("company"))
            addProperty("review", call.int("review"))
            addProperty("text", text)
        })
        null
    }

    // The company's services, or one worker's (master) with that worker's prices.
    server.route("GET", "company/services/{id}") { call ->
        JsonObject().apply { add("list", array(services(call.int("id"), call.int("master")))) }
    }

    // One service: its details, the workers who offer it and, in the same order, their offers.
    server.route("GET", "company/service") { call ->
        val serviceId = call.int("service")
        val offers = workers(call.int("company")).mapNotNull { w ->
            w.getAsJsonArray("services")?.map { it.asJsonObject }?.firstOrNull { it.get("id").asInt == serviceId }?.let { w to it }
        }
        if (offers.isEmpty()) throw ApiFail("not_found", "No such service")
        val service = serviceJson(offers.first().second)
        // The entity reads the price as a number, "cost".
        service.addProperty("cost", service.get("price").asString.toDouble())
        JsonObject().apply {
            add("service", service)
            service.get("description")?.let { add("description", it) }
            add("workerSiblings", array(offers.map { workerJson(it.first) }))
            add("services", array(offers.map { serviceJson(it.second) }))
        }
    }
}
