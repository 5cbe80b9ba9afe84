// Routes of the server replacement for the Chats tab: dialogs (paged by time, favourites first),
// one dialog with its users and messages, creation on the first message, sending, older
// messages, reading, removing, favourites, notifications, leaving and the unread badges. State:
// "dialogs" (with the company's side as "staff"), "messages" and "chat_staff" of data.json.
package ru.garnetix.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

private const val MESSAGES_PAGE = 30
private const val DIALOGS_PAGE = 20

fun registerChatRoutes(server: GarnetixServer) {
    fun ids(o: JsonObject, key: String): MutableList<Int> =
        (o.getAsJsonArray(key) ?: JsonArray().also { o.add(key, it) }).map { it.asInt }.toMutableList()

    fun setIds(o: JsonObject, key: String, list: List<Int>) =
        o.add(key, JsonArray().apply { list.distinct().forEach { add(it) } })

    fun member(dialog: JsonObject, userId: Int) = userId in ids(dialog, "users") && userId !in ids(dialog, "left")

    fun dialogOf(call: Call, id: Int): JsonObject {
        val dialog = server.find("dialogs", id)
        if (dialog == null || !member(dialog, call.requireUser().get("id").asInt)) throw ApiFail("DIALOG_NOT_FOUND", "No such dialog")
        return dialog
    }

    fun messagesOf(dialogId: Int) = server.objects("messages")
        .filter { it.get("dialogId").asInt == dialogId }
        .sortedWith(compareBy({ it.get("added").asLong }, { it.get("id").asInt }))

    /** Uploaded files are kept by id; a message carries their ids (and names) and gets their links back. */
    fun fileJson(call: Call, id: Int, name: String?) = JsonObject().apply {
        val extension = name?.substringAfterLast('.', "")?.let { if (it.isEmpty()) "" else ".$it" }.orEmpty()
        addProperty("id", id)
        addProperty("link", call.request.requestUrl!!.newBuilder().encodedPath("/files/$id$extension").query(null).build().toString())
    }

    fun messageJson(call: Call, m: JsonObject, userId: Int): JsonObject = JsonObject().apply {
        val author = m.get("userId").asInt
        val readBy = ids(m, "readBy")
        addProperty("id", m.get("id").asInt)
        addProperty("text", m.get("text")?.asString)
        addProperty("added", m.get("added").asLong)
        addProperty("userId", author)
        addProperty("isSystem", m.get("system")?.asBoolean ?: false)
        addProperty("isFromMe", author == userId)
        // Own messages are read once someone else read them; others' are seen once I did.
        addProperty("read", readBy.any { it != author })
        addProperty("isSeen", userId in readBy)
        val names = m.getAsJsonArray("fileNames")?.map { it.asString }.orEmpty()
        add("files", JsonArray().apply { ids(m, "files").forEachIndexed { i, id -> add(fileJson(call, id, names.getOrNull(i))) } })
    }

    fun unread(dialogId: Int, userId: Int) = messagesOf(dialogId)
        .count { it.get("userId").asInt != userId && userId !in ids(it, "readBy") }

    fun dialogJson(call: Call, d: JsonObject, userId: Int): JsonObject = JsonObject().apply {
        val id = d.get("id").asInt
        addProperty("id", id)
        addProperty("dialogName", d.get("name").asString)
        addProperty("shortName", d.get("name").asString.take(2).uppercase())
        addProperty("icon", d.get("icon")?.takeIf { !it.isJsonNull }?.asString)
        addProperty("userCount", ids(d, "users").size + ids(d, "staff").size)
        add("company", JsonObject().apply {
            addProperty("id", d.get("companyId").asInt)
            addProperty("name", d.get("name").asString)
        })
        addProperty("client", ids(d, "staff").size <= 1)
        addProperty("online", true)
        addProperty("isFavorite", userId in ids(d, "favorite"))
        addProperty("isNotifyEnabled", userId !in ids(d, "muted"))
        addProperty("badges", unread(id, userId))
        addProperty("updated", d.get("updated").asLong)
        messagesOf(id).lastOrNull()?.let { add("message", messageJson(call, it, userId)) }
    }

    fun usersJson(d: JsonObject): JsonArray = JsonArray().apply {
        (ids(d, "users").mapNotNull { server.find("users", it) } + ids(d, "staff").mapNotNull { server.find("chat_staff", it) })
            .forEach { u ->
                add(JsonObject().apply {
                    addProperty("id", u.get("id").asInt)
                    addProperty("name", u.get("name")?.asString)
                    addProperty("online", u.get("online")?.asBoolean ?: true)
                })
            }
    }

    fun addMessage(call: Call, d: JsonObject, userId: Int): JsonObject {
        val now = maxOf(System.currentTimeMillis(), (messagesOf(d.get("id").asInt).lastOrNull()?.get("added")?.asLong ?: 0) + 1)
        val message = JsonObject().apply {
            addProperty("id", server.nextId("messages"))
            addProperty("dialogId", d.get("id").asInt)
            addProperty("userId", userId)
            addProperty("text", call.param("text").orEmpty())
            addProperty("added", now)
            val files = call.param("files").orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }
            setIds(this, "files", files)
            add("fileNames", JsonArray().apply { files.forEach { add(server.fileName(it)) } })
            setIds(this, "readBy", listOf(userId))
        }
        server.list("messages").add(message)
        d.addProperty("updated", now)
        return message
    }

    // The user's dialogs: favourites on the first page only, then the others newest first,
    // DIALOGS_PAGE at a time older than the cursor (seconds).
    server.route("GET", "dialog/list") { call ->
        val userId = call.requireUser().get("id").asInt
        val timestamp = call.long("timestamp")
        val mine = server.objects("dialogs").filter { member(it, userId) }.sortedByDescending { it.get("updated").asLong }
        val favorite = mine.filter { userId in ids(it, "favorite") }
        val others = mine.filter { userId !in ids(it, "favorite") }
            .filter { timestamp == 0L || it.get("updated").asLong < timestamp * 1000 }
            .take(DIALOGS_PAGE)
        JsonObject().apply {
            add("favorites", JsonArray().apply { if (timestamp == 0L) favorite.forEach { add(dialogJson(call, it, userId)) } })
            add("dialogs", JsonArray().apply { others.forEach { add(dialogJson(call, it, userId)) } })
        }
    }

    // One dialog by id, or the user's dialog with a company (id 0); the newest page of messages.
    server.route("GET", "dialog/view") { call ->
        val userId = call.requireUser().get("id").asInt
        val id = call.int("dialog")
        val dialog = if (id != 0) dialogOf(call, id) else server.objects("dialogs")
            .firstOrNull { it.get("companyId").asInt == call.int("company") && member(it, userId) }
            ?: throw ApiFail("DIALOG_NOT_FOUND", "No dialog with this company yet")
        val all = messagesOf(dialog.get("id").asInt)
        JsonObject().apply {
            add("dialog", dialogJson(call, dialog, userId))
            add("usersList", usersJson(dialog))
            add("messages", JsonObject().apply {
                addProperty("total", all.size)
                add("list", JsonArray().apply { all.reversed().take(MESSAGES_PAGE).forEach { add(messageJson(call, it, userId)) } })
            })
        }
    }

    // The page of messages older than fromId, newest first.
    server.route("GET", "dialog/messages") { call ->
        val userId = call.requireUser().get("id").asInt
        val all = messagesOf(dialogOf(call, call.int("dialog")).get("id").asInt)
        val before = all.indexOfFirst { it.get("id").asInt == call.int("from") }.let { if (it < 0) all.size else it }
        JsonObject().apply {
            add("messages", JsonArray().apply {
                all.take(before).reversed().take(MESSAGES_PAGE).forEach { add(messageJson(call, it, userId)) }
            })
        }
    }

    server.route("GET", "dialog/message") { call ->
        val userId = call.requireUser().get("id").asInt
        val message = server.find("messages", call.int("id")) ?: throw ApiFail("MESSAGE_NOT_FOUND", "No such message")
        dialogOf(call, message.get("dialogId").asInt)
        messageJson(call, message, userId)
    }

    server.route("POST", "dialog/send") { call ->
        val userId = call.requireUser().get("id").asInt
        messageJson(call, addMessage(call, dialogOf(call, call.int("dialog")), userId), userId)
    }

    // The first message to a company creates the dialog (or reopens the one the user left).
    server.route("POST", "dialog/create") { call ->
        val user = call.requireUser()
        val userId = user.get("id").asInt
        val companyId = call.int("company")
        val company = server.find("companies", companyId)
        val dialog = server.objects("dialogs").firstOrNull { it.get("companyId").asInt == companyId && userId in ids(it, "users") }
            ?: JsonObject().apply {
                addProperty("id", server.nextId("dialogs"))
                addProperty("companyId", companyId)
                addProperty("name", company?.get("name")?.asString ?: call.param("name") ?: "")
                addProperty("updated", 0L)
                setIds(this, "users", listOf(userId))
                setIds(this, "staff", server.objects("chat_staff").filter { it.get("companyId")?.asInt == companyId }.map { it.get("id").asInt })
                server.list("dialogs").add(this)
            }
        setIds(dialog, "left", ids(dialog, "left") - userId)
        val message = addMessage(call, dialog, userId)
        JsonObject().apply {
            add("dialog", dialogJson(call, dialog, userId))
            add("usersList", usersJson(dialog))
            add("message", messageJson(call, message, userId))
        }
    }

    server.route("POST", "dialog/read") { call ->
        val userId = call.requireUser().get("id").asInt
        val dialogId = dialogOf(call, call.int("dialog")).get("id").asInt
        val read = call.param("ids").orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }
        messagesOf(dialogId).filter { it.get("id").asInt in read }.forEach { setIds(it, "readBy", ids(it, "readBy") + userId) }
        null
    }

    // Only the author removes a message.
    server.route("GET", "dialog/message/remove") { call ->
        val userId = call.requireUser().get("id").asInt
        val message = server.find("messages", call.int("id"))
        if (message == null || message.get("userId").asInt != userId) throw ApiFail("MESSAGE_NOT_FOUND", "No such message of yours")
        server.list("messages").remove(message)
        null
    }

    server.route("GET", "dialog/favorite") { call ->
        val userId = call.requireUser().get("id").asInt
        val dialog = dialogOf(call, call.int("dialog"))
        val favorite = userId !in ids(dialog, "favorite")
        setIds(dialog, "favorite", if (favorite) ids(dialog, "favorite") + userId else ids(dialog, "favorite") - userId)
        JsonObject().apply { addProperty("favorite", favorite) }
    }

    server.route("GET", "dialog/notification") { call ->
        val userId = call.requireUser().get("id").asInt
        val dialog = dialogOf(call, call.int("dialog"))
        val notify = userId in ids(dialog, "muted")
        setIds(dialog, "muted", if (notify) ids(dialog, "muted") - userId else ids(dialog, "muted") + userId)
        JsonObject().apply { addProperty("isNotify", notify) }
    }

    server.route("GET", "dialog/leave") { call ->
        val userId = call.requireUser().get("id").asInt
        val dialog = dialogOf(call, call.int("dialog"))
        setIds(dialog, "left", ids(dialog, "left") + userId)
        null
    }

    // Unread messages per dialog of the user, and their sum.
    server.route("GET", "dialog/badges") { call ->
        val userId = call.requireUser().get("id").asInt
        val badges = JsonObject()
        server.objects("dialogs").filter { member(it, userId) }.forEach {
            val count = unread(it.get("id").asInt, userId)
            if (count > 0) badges.addProperty(it.get("id").asString, count)
        }
        JsonObject().apply {
            add("dialogBadges", badges)
            addProperty("count", badges.entrySet().sumOf { it.value.asInt })
        }
    }

    // The user's counters: the unread messages of the user's dialogs, and the stored new entries (or 0).
    server.route("GET", "user/badges") { call ->
        val user = call.requireUser()
        val userId = user.get("id").asInt
        JsonObject().apply {
            addProperty("chat", server.objects("dialogs").filter { member(it, userId) }.sumOf { unread(it.get("id").asInt, userId) })
            addProperty("journal", user.getAsJsonObject("badges")?.get("journal")?.asInt ?: 0)
        }
    }
}
