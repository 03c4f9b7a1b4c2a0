package widget

import org.json.JSONArray

// Stored task lists are JSON arrays of items; each item is a JSON array of its fields.
class TaskListCodec {
    fun decode(json: String): List<List<Any?>> {
        val items = JSONArray(json)
        return List(items.length()) { i ->
            val fields = items.getJSONArray(i)
            List(fields.length()) { j -> fields.get(j) }
        }
    }

    fun encode(items: List<List<Any?>>): String = JSONArray(items).toString()
}
