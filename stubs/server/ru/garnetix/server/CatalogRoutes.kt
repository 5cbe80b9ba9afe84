// Routes of the server replacement for the catalog: the paged list, the map's points, companies by
// id, and the favourites. Companies live in the state's "companies" list; a user's favourites are
// the ids in the user's "favorites" list.
package ru.garnetix.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

fun registerCatalogRoutes(server: GarnetixServer) {

    fun lat(c: JsonObject) = c.getAsJsonObject("latLng").get("latitude").asDouble
    fun lng(c: JsonObject) = c.getAsJsonObject("latLng").get("longitude").asDouble
    fun vip(c: JsonObject) = c.get("vipTariff")?.asBoolean == true

    fun favorites(call: Call): List<Int> = call.user?.getAsJsonArray("favorites")?.map { it.asInt } ?: emptyList()

    /** Metres between two points, flat-earth: enough within a city. */
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dy = (lat2 - lat1) * 111_320.0
        val dx = (lng2 - lng1) * 111_320.0 * cos(lat1 * PI / 180)
        return sqrt(dx * dx + dy * dy)
    }

    /** The companies that the search, category and filter fields of the call let through. */
    fun matching(call: Call): List<JsonObject> {
        val search = call.param("search").orEmpty().lowercase()
        val category = call.param("category")?.toIntOrNull()
        return server.objects("companies").filter { c ->
            (search.isEmpty() || c.get("name").asString.lowercase().contains(search) ||
                c.get("categoriesString")?.asString.orEmpty().lowercase().contains(search)) &&
                (category == null || c.getAsJsonArray("categories")?.any { it.asInt == category } == true) &&
                (call.param("only_vip") != "1" || vip(c)) &&
                (call.param("only_workers") != "1" || (c.get("workerID")?.asInt ?: 0) > 0)
        }
    }

    /** A company as the user sees it: with the favourite mark and, given a location, the distance. */
    fun view(call: Call, company: JsonObject): JsonObject = company.deepCopy().apply {
        addProperty("isFavorite", company.get("id").asInt in favorites(call))
        val here = call.param("lat")?.toDoubleOrNull() to call.param("lng")?.toDoubleOrNull()
        if (here.first != null && here.second != null) {
            val metres = distance(here.first!!, here.second!!, lat(company), lng(company)).roundToInt()
            addProperty("rangeImMeters", if (metres < 1000) "$metres m" else "%.1f km".format(metres / 1000.0))
        }
    }

    // The catalog of a city: VIP first, then by rating or (sort=1 with a location) by distance.
    server.route("POST", "catalog/list") { call ->
        val city = call.int("city")
        val lat = call.param("lat")?.toDoubleOrNull()
        val lng = call.param("lng")?.toDoubleOrNull()
        val byDistance = call.param("sort") == "1" && lat != null && lng != null
        val list = matching(call).filter { it.get("city").asInt == city }.sortedWith(
            compareByDescending<JsonObject> { vip(it) }.thenBy {
                if (byDistance) distance(lat!!, lng!!, lat(it), lng(it)) else -it.get("rating").asDouble
            }
        )
        val page = list.drop(call.int("offset")).take(call.int("limit", 20))
        JsonObject().apply { add("list", JsonArray().apply { page.forEach { add(view(call, it)) } }) }
    }

    // Points inside the bounds: below zoom 10 the cities, otherwise the matching companies.
    server.route("POST", "catalog/map") { call ->
        val latMin = call.param("lat_min")!!.toDouble()
        val latMax = call.param("lat_max")!!.toDouble()
        val lngMin = call.param("lng_min")!!.toDouble()
        val lngMax = call.param("lng_max")!!.toDouble()
        val cityLevel = (call.param("zoom")?.toDoubleOrNull() ?: 0.0) < 10.0
        val places = if (cityLevel) server.objects("cities") else matching(call)
        val points = JsonArray()
        places.filter { lat(it) in latMin..latMax && lng(it) in lngMin..lngMax }.forEach { place ->
            points.add(JsonObject().apply {
                addProperty("id", place.get("id").asInt)
                addProperty("isCity", cityLevel)
                addProperty("vip", if (vip(place)) 1 else 0)
                addProperty("type", if (cityLevel) 1 else 0)
                add("position", place.get("latLng"))
            })
        }
        JsonObject().apply { add("points", points) }
    }

    // A page of the companies with the given ids, in the order of the ids.
    server.route("POST", "catalog/by_id") { call ->
        val ids = call.param("ids").orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }
        val page = ids.drop(call.int("offset")).take(call.int("limit", 20)).mapNotNull { server.find("companies", it) }
        JsonObject().apply { add("list", JsonArray().apply { page.forEach { add(view(call, it)) } }) }
    }

    // The company page for the sheet, with the user's favourite mark.
    server.route("GET", "company/info/{id}") { call ->
        val company = server.find("companies", call.int("id")) ?: throw ApiFail("not_found", "No such company")
        company.deepCopy().apply { addProperty("isFavorites", call.int("id") in favorites(call)) }
    }

    fun changeFavorite(call: Call, add: Boolean): Any? {
        val user = call.requireUser()
        val id = call.int("company")
        server.find("companies", id) ?: throw ApiFail("not_found", "No such company")
        val list = user.getAsJsonArray("favorites") ?: JsonArray().also { user.add("favorites", it) }
        list.remove(com.google.gson.JsonPrimitive(id))
        if (add) list.add(id)
        return null
    }

    server.route("GET", "company/favorite/add") { call -> changeFavorite(call, true) }
    server.route("GET", "company/favorite/remove") { call -> changeFavorite(call, false) }
}
