/*
 * Keeps the user's favorite books as one JSON array string in SharedPreferences, so nothing is
 * held in memory between calls. An entry is identified by its trimmed ISBN plus a product type
 * folded to either "words" or "teach". isFavorite and toggle both re-read and re-parse the whole
 * list through list. toggle then adds or removes one entry and writes the whole array back through
 * save.
 */
package top.tormelor.kuaidui.net

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 本地收藏（教师版与温书版分开） */
object FavoriteStore {
    private const val PREF = "kuaidui_favorites"
    private const val KEY_LIST = "list"

    data class Item(
        val type: String,
        val isbn: String,
        val bookName: String,
        val productType: String,
        val orderId: Int = 0,
        val addTime: Long = System.currentTimeMillis(),
    ) {
        /**
         * The stored "type" is derived from productType, not from the type field: "words" gives
         * "words" and any other value gives "book". Saving therefore overwrites whatever type an
         * entry was loaded with.
         */
        fun toJson() = JSONObject()
            .put("type", if (productType == "words") "words" else "book")
            .put("isbn", isbn)
            .put("bookName", bookName)
            .put("productType", productType)
            .put("orderId", orderId)
            .put("addTime", addTime)
    }

    fun list(ctx: Context): List<Item> {
        // A missing key reads as an empty array. Unparseable JSON yields an empty list, and the
        // next toggle then overwrites the whole stored list.
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_LIST, "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Array elements that are not JSON objects are skipped, not treated as errors.
                    val o = arr.optJSONObject(i) ?: continue
                    // Missing fields fall back to defaults: type "book", productType "teach",
                    // orderId 0 and addTime 0.
                    add(
                        Item(
                            type = o.optString("type", "book"),
                            isbn = o.optString("isbn"),
                            bookName = o.optString("bookName"),
                            productType = o.optString("productType", "teach"),
                            orderId = o.optInt("orderId", 0),
                            addTime = o.optLong("addTime", 0L),
                        ),
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun isFavorite(ctx: Context, isbn: String, productType: String): Boolean {
        val i = isbn.trim()
        // Any product type other than "words", including an empty one, counts as "teach", so
        // "teach" and "xyz" match the same entry.
        val pt = if (productType == "words") "words" else "teach"
        // Only the argument is trimmed. Stored ISBNs already match because toggle trims them
        // before adding.
        return list(ctx).any { it.isbn == i && (if (it.productType == "words") "words" else "teach") == pt }
    }

    fun toggle(ctx: Context, item: Item): Boolean {
        val cur = list(ctx).toMutableList()
        val pt = if (item.productType == "words") "words" else "teach"
        val idx = cur.indexOfFirst {
            it.isbn == item.isbn.trim() && (if (it.productType == "words") "words" else "teach") == pt
        }
        // The return value is true when the item was added and false when an existing entry was
        // removed.
        val added = idx < 0
        if (added) {
            // New entries go to index 0, so the list stays newest first. addTime is reset to now
            // whatever the caller passed.
            cur.add(0, item.copy(isbn = item.isbn.trim(), addTime = System.currentTimeMillis()))
        } else {
            cur.removeAt(idx)
        }
        save(ctx, cur)
        return added
    }

    private fun save(ctx: Context, items: List<Item>) {
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        // apply updates the in-memory preferences at once and writes to disk later, so a list call
        // right after toggle already sees the change.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_LIST, arr.toString())
            .apply()
    }
}
