/*
 * Calls the server directly over HTTP with OkHttp, without the app, to pin the server behaviours
 * the Home tests rely on. Each test starts a new GarnetixServer and builds paths under the
 * returned base URL plus api/. It reads the JSON bodies with Gson.
 */
package ru.garnetix.home

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import ru.garnetix.server.GarnetixServer

/** The server rules the Home jobs rest on: deals by city and page, likes, the city check, unpaid certificates. */
class HomeRulesTest {

    private val server = GarnetixServer()
    private lateinit var base: String
    private val client = OkHttpClient()

    @Before
    fun start() {
        // The returned base URL must end in a slash, since "api/" is appended directly.
        base = server.start() + "api/"
    }

    @After
    fun stop() = server.shutdown()

    private fun get(path: String, token: String? = "token-1"): JsonObject {
        // The token goes in the raw Authorization header. A null token sends no header, which is
        // how the unauthenticated case is made.
        val request = Request.Builder().url(base + path).apply { if (token != null) header("Authorization", token) }.build()
        // use closes the response after the body is read. A body that is empty or not JSON fails
        // here, before any assertion.
        return client.newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    @Test
    fun dealsArePagedWithinTheCity() {
        val first = get("shares/list/?limit=1&offset=0&city=1").getAsJsonArray("data")
        val second = get("shares/list/?limit=1&offset=1&city=1").getAsJsonArray("data")
        val third = get("shares/list/?limit=1&offset=2&city=1").getAsJsonArray("data")
        // Pages of one item at offsets 0 and 1 hold deals 1 and 2, and offset 2 is empty. So city
        // 1 has exactly these two deals.
        assertEquals(listOf(1, 2), (first + second).map { it.asJsonObject.get("id").asInt })
        assertEquals(0, third.size())
    }

    @Test
    fun aLikeTogglesAndTheFavouritesFollow() {
        get("examples/favorite/?id=2")
        // favorite=1 returns the signed-in user's liked examples, and after one toggle example 2
        // is the only one.
        assertEquals(1, get("examples/list/?limit=48&offset=0&company=0&favorite=1").getAsJsonObject("data").getAsJsonArray("examples").size())
        get("examples/favorite/?id=2")
        // A second toggle undoes the first and brings the counter back to zero.
        assertEquals(0, server.find("examples", 2)!!.get("favoritesCount").asInt)
        assertEquals(0, get("examples/list/?limit=48&offset=0&company=0&favorite=1").getAsJsonObject("data").getAsJsonArray("examples").size())
        // Without a token the server still answers with a JSON body, which carries the error code
        // "auth".
        assertEquals("auth", get("examples/favorite/?id=2", token = null).getAsJsonObject("error").get("code").asString)
    }

    @Test
    fun anUnknownCityHasNoHome() {
        assertEquals("CITY_NOT_FOUND", get("home/?city=42").getAsJsonObject("error").get("code").asString)
    }

    @Test
    fun aPreparedCertificateStaysUnpaid() {
        val id = get("certificate/prepare/?company=1&template_id=1").getAsJsonObject("data").get("certificate").asString
        get("certificate/pay/$id")
        // Requesting the pay path alone does not mark the certificate paid, so the check still
        // reports false.
        assertEquals(false, get("certificate/check/?certificate=$id").getAsJsonObject("data").get("paid").asBoolean)
    }
}
