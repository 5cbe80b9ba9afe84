// Routes of the server replacement for sign-in: the login types of a country, the social-token
// sign-in (a known account signs in, an unknown one gets a code), the phone sign-in and the binding
// of a phone to the social account a code stands for.
package ru.garnetix.server

import com.google.gson.JsonObject

fun registerSignInRoutes(server: GarnetixServer) {
    // code -> (network, token) of a social account with no user yet
    val pending = HashMap<String, Pair<String, String>>()

    // A signed-in user always has a session token.
    fun session(user: JsonObject): JsonObject {
        if (user.get("token")?.isJsonNull != false) user.addProperty("token", "token-${user.get("id").asInt}-${System.nanoTime()}")
        return user
    }

    server.route("GET", "auth/types") { call ->
        val types = server.state.getAsJsonObject("login_types")
        val country = call.param("country").orEmpty().uppercase()
        JsonObject().apply { add("types", types.get(country) ?: types.get("default")) }
    }

    server.route("POST", "auth/social") { call ->
        val network = call.param("network") ?: throw ApiFail("param", "No network")
        val token = call.param("token") ?: throw ApiFail("param", "No token")
        val link = server.objects("social_accounts")
            .firstOrNull { it.get("network").asString == network && it.get("token").asString == token }
        if (link != null) {
            session(server.find("users", link.get("user").asInt) ?: throw ApiFail("auth", "No such user"))
        } else {
            val code = "code-${pending.size + 1}-$network"
            pending[code] = network to token
            JsonObject().apply { addProperty("id", 0); addProperty("code", code) }
        }
    }

    server.route("POST", "auth/phone") { call ->
        val phone = call.param("phone").orEmpty()
        val user = server.objects("users").firstOrNull { it.get("phone")?.asString == phone }
            ?: throw ApiFail("USER_NOT_FOUND", "No account with this phone number")
        session(user)
    }

    server.route("POST", "auth/phone/bind") { call ->
        val (network, token) = pending.remove(call.param("code")) ?: throw ApiFail("CODE_NOT_FOUND", "The code is not valid")
        val phone = call.param("phone").orEmpty()
        val user = server.objects("users").firstOrNull { it.get("phone")?.asString == phone }
            ?: JsonObject().apply {
                addProperty("id", server.nextId("users"))
                addProperty("phone", phone)
                addProperty("name", "")
                server.list("users").add(this)
            }
        server.list("social_accounts").add(JsonObject().apply {
            addProperty("network", network)
            addProperty("token", token)
            addProperty("user", user.get("id").asInt)
        })
        session(user)
    }

    // The session token stops working.
    server.route("GET", "auth/logout") { call -> call.requireUser().remove("token"); null }
}
