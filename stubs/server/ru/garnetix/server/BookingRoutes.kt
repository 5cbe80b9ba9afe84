// Booking routes of the server replacement: a company's workers, the services as each worker
// offers them, free days and times computed from the workers' schedules minus holds and entries,
// holds (reserve, edit, cancel), confirm, move, and the prepayment page, which answers unpaid.
package ru.garnetix.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** State: "workers" (company, username, image, category, offers, schedule) and "records" (holds and entries). */
fun registerBookingRoutes(server: GarnetixServer) {
    val book = Booking(server)
    server.route("GET", "company/workers/{id}") { book.workers(it.int("id")).map(book::workerJson) }
    server.route("POST", "record/service_info") { book.serviceInfo(it) }
    server.route("POST", "record/days") { book.simpleDates(it) }
    server.route("POST", "record/dates") { book.days(it) }
    server.route("POST", "record/times") { book.times(it) }
    server.route("POST", "record/reservation") { book.reserve(it) }
    server.route("POST", "record/edit") { book.edit(it) }
    server.route("POST", "record/cancel") { book.cancel(it) }
    server.route("POST", "record/confirm") { book.confirm(it) }
    server.route("POST", "booking/move") { book.move(it) }
    server.route("GET", "payment/page") { book.paymentPage(it) }
}

/** One entry of a request: its hold id, worker and service ids. */
class RequestEntry(val id: Long, val worker: Int, val services: List<Int>)

class Booking(private val server: GarnetixServer) {

    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val dayTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

    fun workers(company: Int): List<JsonObject> = server.objects("workers").filter { it.get("company").asInt == company }

    fun workerJson(w: JsonObject) = JsonObject().apply {
        for (key in listOf("id", "username", "image", "category")) w.get(key)?.let { add(key, it) }
    }

    /** The service as the worker offers it, or null. */
    private fun offer(worker: JsonObject, serviceId: Int): JsonObject? =
        worker.getAsJsonArray("services").map { it.asJsonObject }.firstOrNull { it.get("id").asInt == serviceId }

    private fun worker(id: Int): JsonObject = server.find("workers", id) ?: throw ApiFail("404", "No such worker")

    /** Minutes the entry's services take with the worker. */
    private fun length(worker: JsonObject, services: List<Int>): Int =
        services.sumOf { offer(worker, it)?.get("time")?.asInt ?: throw ApiFail("404", "The worker does not offer this service") }

    // ---- request parsing: entries[i][id], entries[i][worker], entries[i][services] (comma-separated)

    private fun ids(text: String?): List<String> = text.orEmpty().split(",").filter { it.isNotBlank() }

    fun entries(call: Call): List<RequestEntry> {
        val result = ArrayList<RequestEntry>()
        var i = 0
        while (call.form.containsKey("entries[$i][worker]")) {
            val p = "entries[$i]"
            result.add(RequestEntry(call.form["$p[id]"]?.toLongOrNull() ?: 0L, call.form["$p[worker]"]!!.toInt(),
                ids(call.form["$p[services]"]).map { it.toInt() }))
            i++
        }
        return result
    }

    // ---- free time

    private fun records(): List<JsonObject> = server.objects("records")

    /** The worker's working window of the day in minutes from midnight, or null on a day off. */
    private fun window(worker: JsonObject, date: String): IntRange? {
        val cal = Calendar.getInstance().apply { time = day.parse(date)!! }
        val weekday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 // Monday 1 .. Sunday 7
        val hours = worker.getAsJsonObject("schedule")?.get(weekday.toString())?.asString ?: return null
        val (from, to) = hours.split("-").map { minutes(it) }
        return from until to
    }

    private fun minutes(hhmm: String) = hhmm.substring(0, 2).toInt() * 60 + hhmm.substring(3, 5).toInt()

    private fun hhmm(minutes: Int) = String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60)

    /** Whether the worker is free on the date from start for length minutes; ignored records don't count. */
    private fun isFree(worker: JsonObject, date: String, start: Int, length: Int, ignored: Set<Long>): Boolean {
        val window = window(worker, date) ?: return false
        if (start < window.first || start + length > window.last + 1) return false
        if (dayTime.parse("$date ${hhmm(start)}")!!.time < System.currentTimeMillis()) return false
        val workerId = worker.get("id").asInt
        return records().none { r ->
            if (r.get("workerId").asInt != workerId || ignored.contains(r.get("id").asLong)) return@none false
            val begin = r.get("timeBegin").asString
            if (!begin.startsWith(date)) return@none false
            val b = minutes(begin.substring(11))
            val e = minutes(r.get("timeEnd").asString.substring(11))
            start < e && b < start + length
        }
    }

    /** Start times (every half hour) at which every (worker, services) pair is free on the date. */
    private fun freeTimes(pairs: List<Pair<JsonObject, List<Int>>>, date: String, ignored: Set<Long> = emptySet()): List<String> =
        (0 until 24 * 60 step STEP).filter { start ->
            pairs.isNotEmpty() && pairs.all { (w, s) -> isFree(w, date, start, length(w, s), ignored) }
        }.map(::hhmm)

    private fun nextDays(): List<String> = (0 until DAYS).map {
        day.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, it) }.time)
    }

    /** The given worker, or (0) every worker of the company offering the entry's services. */
    private fun candidates(company: Int, entry: RequestEntry, workerId: Int): List<JsonObject> =
        if (workerId != 0) listOf(worker(workerId))
        else workers(company).filter { w -> entry.services.all { offer(w, it) != null } }

    fun serviceInfo(call: Call): Any {
        val company = call.int("company")
        val result = LinkedHashMap<String, LinkedHashMap<String, JsonObject>>()
        for (serviceId in ids(call.form["services"]).map { it.toInt() }) {
            val byWorker = LinkedHashMap<String, JsonObject>()
            workers(company).forEach { w -> offer(w, serviceId)?.let { byWorker[w.get("id").asString] = it } }
            result[serviceId.toString()] = byWorker
        }
        return result
    }

    /** Days with a free time for the first entry, by the given worker or any. */
    fun simpleDates(call: Call): Any {
        val entry = entries(call).firstOrNull() ?: throw ApiFail("400", "No entry")
        val workers = candidates(call.int("company"), entry, call.int("worker"))
        return nextDays().filter { d -> workers.any { freeTimes(listOf(it to entry.services), d).isNotEmpty() } }
    }

    /** Days on which all the entries, each with its worker, fit at one time. */
    fun days(call: Call): Any {
        val pairs = entries(call).map { worker(it.worker) to it.services }
        val ignored = entries(call).map { it.id }.toSet()
        return nextDays().mapNotNull { d ->
            val times = freeTimes(pairs, d, ignored)
            if (times.isEmpty()) null else JsonObject().apply {
                addProperty("day", d)
                add("dayTime", server.gson.toJsonTree(dayPart(times)))
            }
        }
    }

    /** Which parts of the day have free times: 1 morning, 2 afternoon, 3 evening. */
    private fun dayPart(times: List<String>): List<Int> = times.map {
        when (minutes(it)) { in 0 until 12 * 60 -> 1; in 12 * 60 until 17 * 60 -> 2; else -> 3 }
    }.distinct()

    /** Free times on a date: per worker (worker 0: every fitting one), or the common times of several entries. */
    fun times(call: Call): Any {
        val company = call.int("company")
        val date = call.param("date") ?: throw ApiFail("400", "No date")
        val entries = entries(call)
        val ignored = entries.map { it.id }.toSet()
        val result = JsonArray()
        if (entries.size > 1) {
            val times = freeTimes(entries.map { worker(it.worker) to it.services }, date, ignored)
            result.add(workerTime(worker(entries[0].worker), entries[0].services, times))
            return result
        }
        val entry = entries.firstOrNull() ?: return result
        for (w in candidates(company, entry, call.int("worker"))) {
            val times = freeTimes(listOf(w to entry.services), date, ignored)
            if (times.isNotEmpty()) result.add(workerTime(w, entry.services, times))
        }
        return result
    }

    private fun workerTime(w: JsonObject, services: List<Int>, times: List<String>) = JsonObject().apply {
        add("employeeInfo", JsonObject().apply {
            add("id", w.get("id"))
            add("name", w.get("username"))
            add("image", JsonObject().apply { add("small", w.get("image")) })
        })
        add("serviceInfo", offer(w, services.first()))
        add("time", server.gson.toJsonTree(times))
    }

    // ---- holds

    private fun serviceJson(w: JsonObject, services: List<Int>) = JsonArray().apply { services.forEach { add(offer(w, it)) } }

    private fun hold(call: Call, user: JsonObject, company: Int, e: RequestEntry, worker: JsonObject, date: String, time: String): JsonObject {
        val start = dayTime.parse("$date $time")!!.time
        return JsonObject().apply {
            addProperty("id", maxOf(server.nextId("records"), server.nextId("entries")))
            addProperty("user", user.get("id").asInt)
            addProperty("company", company)
            addProperty("workerId", worker.get("id").asInt)
            add("services", serviceJson(worker, e.services))
            addProperty("timeBegin", "$date $time")
            addProperty("timeEnd", dayTime.format(start + length(worker, e.services) * 60_000L))
            addProperty("status", HOLD)
            server.list("records").add(this)
        }
    }

    /** What the app reads back from a hold: ids, warnings, conditions and a prepayment link. */
    private fun reservation(call: Call, company: Int, ids: List<Long>) = JsonObject().apply {
        add("record", server.gson.toJsonTree(ids))
        add("warnings", JsonArray())
        val rules = server.objects("bookingRules").firstOrNull { it.get("company").asInt == company }
        rules?.get("conditions")?.let { add("conditions", it) }
        if (rules?.get("prepayment")?.asBoolean == true) {
            addProperty("acquiringV2", call.request.requestUrl!!.newBuilder("/api/payment/page")!!.build().toString())
        }
    }

    fun reserve(call: Call): Any {
        val user = call.requireUser()
        val company = call.int("company")
        val date = call.form["date"] ?: throw ApiFail("400", "No date")
        val time = call.form["time"] ?: throw ApiFail("400", "No time")
        val moving = setOfNotNull(call.query["record"]?.toLongOrNull())
        val entries = entries(call)
        val pairs = entries.map { worker(it.worker) to it.services }
        if (pairs.isEmpty() || !pairs.all { (w, s) -> isFree(w, date, minutes(time), length(w, s), moving) }) {
            throw ApiFail("606", "This time is already taken")
        }
        val ids = entries.zip(pairs).map { (e, p) -> hold(call, user, company, e, p.first, date, time).get("id").asLong }
        return reservation(call, company, ids)
    }

    private fun ownHold(user: JsonObject, id: Long): JsonObject = records().firstOrNull {
        it.get("id").asLong == id && it.get("user").asInt == user.get("id").asInt && it.get("status").asString == HOLD
    } ?: throw ApiFail("333", "The hold has expired")

    fun edit(call: Call): Any {
        val user = call.requireUser()
        val company = call.int("company")
        val date = call.form["date"] ?: throw ApiFail("400", "No date")
        val time = call.form["time"] ?: throw ApiFail("400", "No time")
        val newWorker = call.form["worker"]?.toIntOrNull() ?: 0
        val entries = entries(call)
        val holds = entries.map { ownHold(user, it.id) }
        val ignored = entries.map { it.id }.toSet()
        val pairs = entries.map { worker(if (newWorker != 0) newWorker else it.worker) to it.services }
        if (!pairs.all { (w, s) -> isFree(w, date, minutes(time), length(w, s), ignored) }) {
            throw ApiFail("606", "This time is already taken")
        }
        holds.zip(pairs).forEach { (h, p) ->
            val start = dayTime.parse("$date $time")!!.time
            h.addProperty("workerId", p.first.get("id").asInt)
            h.addProperty("timeBegin", "$date $time")
            h.addProperty("timeEnd", dayTime.format(start + length(p.first, p.second) * 60_000L))
        }
        return reservation(call, company, holds.map { it.get("id").asLong })
    }

    fun cancel(call: Call): Any? {
        val user = call.requireUser()
        val ids = ids(call.form["ids"]).map { it.toLong() }.toSet()
        val records = server.list("records")
        records.removeAll { r ->
            val o = r.asJsonObject
            ids.contains(o.get("id").asLong) && o.get("user").asInt == user.get("id").asInt && o.get("status").asString == HOLD
        }
        return null
    }

    /** Turns the user's holds into entries, with their comments. */
    fun confirm(call: Call): Any {
        val user = call.requireUser()
        val count = call.form.keys.count { it.startsWith("ids[") }
        val holds = (0 until count).map { ownHold(user, call.form["ids[$it]"]!!.toLong()) }
        holds.forEachIndexed { i, h ->
            h.addProperty("status", BOOKED)
            call.form["comments[$i]"]?.let { h.addProperty("comment", it) }
            server.list("entries").add(userEntry(h))
        }
        return JsonObject().apply { addProperty("message", "Booked: ${holds.size}") }
    }

    /** A booked record as the user's entries list keeps it ("entries"). */
    private fun userEntry(record: JsonObject) = JsonObject().apply {
        for (key in listOf("id", "user", "company", "workerId", "services", "comment")) record.get(key)?.let { add(key, it) }
        addProperty("workerName", worker(record.get("workerId").asInt).get("username").asString)
        addProperty("serviceName", record.getAsJsonArray("services").joinToString { it.asJsonObject.get("name").asString })
        // The entity reads each service's cost and the company's currency.
        add("services", JsonArray().apply {
            record.getAsJsonArray("services").forEach { add(it.deepCopy().asJsonObject.apply { addProperty("cost", get("price").asString.toDouble()) }) }
        })
        add("currency", server.find("company_info", record.get("company").asInt)?.get("currency"))
        add("time", record.get("timeBegin"))
        add("timeTo", record.get("timeEnd"))
    }

    /** Moves an entry to the time, date and worker of a new hold, which is used up. */
    fun move(call: Call): Any {
        val user = call.requireUser()
        val id = call.long("id")
        val mine = { o: JsonObject -> o.get("id").asLong == id && o.get("user").asInt == user.get("id").asInt }
        val entry = server.objects("entries").firstOrNull(mine)
        val old = records().firstOrNull(mine) ?: entry?.let { e ->
            // An entry booked before this session: its record is made from the entries list.
            JsonObject().apply {
                for (key in listOf("id", "user", "company", "workerId", "services")) add(key, e.get(key))
                add("timeBegin", e.get("time"))
                add("timeEnd", e.get("timeTo"))
                addProperty("status", BOOKED)
                server.list("records").add(this)
            }
        } ?: throw ApiFail("404", "No such entry")
        val hold = ownHold(user, call.long("record"))
        for (key in listOf("workerId", "services", "timeBegin", "timeEnd")) old.add(key, hold.get(key))
        server.list("records").remove(hold)
        entry?.let { e ->
            userEntry(old).entrySet().forEach { (k, v) -> e.add(k, v) }
        }
        // The moved entry in the same full form as booking/view.
        return render(server, entry ?: userEntry(old))
    }

    /** The billing stand-in: every payment stays unpaid. */
    fun paymentPage(call: Call): Any = JsonObject().apply {
        addProperty("status", "unpaid")
        addProperty("next", call.request.requestUrl!!.newBuilder("/api/payment/fail")!!.build().toString())
    }

    companion object {
        const val HOLD = "hold"
        const val BOOKED = "booked"
        private const val STEP = 30
        private const val DAYS = 14
    }
}
