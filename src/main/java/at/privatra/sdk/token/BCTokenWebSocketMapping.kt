/*
 * Reorders the cached push events so they replay in server id order.
 */
package at.privatra.sdk.token

import org.json.JSONArray

/**
 * Returns the cached events (`[type, payload]` entries) sorted by `payload.meta.id`, ascending;
 * entries without meta id (e.g. signature) go last in their given order.
 */
fun sortByMetaDataId(events: JSONArray): JSONArray {
    val entries = (0 until events.length()).map { events.getJSONArray(it) }
    // sortedBy is stable and a missing id maps to Long.MAX_VALUE, so ids 5, none, 2 come out as 2,
    // 5, none.
    val sorted = entries.sortedBy { entry ->
        entry.optJSONObject(1)?.optJSONObject("meta")?.takeIf { it.has("id") }?.optLong("id") ?: Long.MAX_VALUE
    }
    return JSONArray().apply { sorted.forEach { put(it) } }
}
