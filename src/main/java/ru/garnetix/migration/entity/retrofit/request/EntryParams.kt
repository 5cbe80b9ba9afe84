package ru.garnetix.migration.entity.retrofit.request

import ru.garnetix.migration.entity.Entry

/**
 * Writes entries into a flat request map as entries[i][id], entries[i][worker] and
 * entries[i][services] (comma-separated service ids); the held id only when there is one.
 */
internal fun HashMap<String, String>.putEntries(entries: List<Entry>, from: Int = 0) {
    entries.forEachIndexed { index, entry ->
        val i = from + index
        if (entry.id != 0L) put("entries[$i][id]", entry.id.toString())
        put("entries[$i][worker]", entry.workerId.toString())
        put("entries[$i][services]", entry.services.joinToString(",") { it.id.toString() })
    }
}
