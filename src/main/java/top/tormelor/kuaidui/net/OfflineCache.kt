/*
 * Caches the product list as a JSON string in SharedPreferences, together with the time it was
 * saved. productsToJson writes exactly the fields that loadProducts reads back, and the caller
 * hands that string to saveProductsJson. Loading rebuilds ApiClient.Product objects field by
 * field.
 */
package top.tormelor.kuaidui.net

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 书单离线缓存 */
object OfflineCache {
    private const val PREF = "kuaidui_offline"

    fun saveProductsJson(ctx: Context, json: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("products", json)
            .putLong("products_at", System.currentTimeMillis())
            .apply()
    }

    fun loadProducts(ctx: Context): List<ApiClient.Product> {
        // If nothing has been saved yet, an empty list is returned.
        val json = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("products", null)
            ?: return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    // Unlike FavoriteStore, a non-object element makes getJSONObject throw. The
                    // catch below then turns the whole cache into an empty list.
                    val o = arr.getJSONObject(i)
                    // A blank ISBN reads back as null, which mirrors productsToJson writing null
                    // as "". A missing price comes back from optDouble as NaN.
                    add(
                        ApiClient.Product(
                            id = o.optInt("id"),
                            name = o.optString("name"),
                            isbn = o.optString("isbn").takeIf { it.isNotBlank() },
                            price = o.optDouble("price"),
                            coverUrl = o.optString("coverUrl"),
                            description = o.optString("description"),
                            productType = o.optString("productType", "teach"),
                        ),
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * The field names here must stay in step with the keys read in loadProducts.
     */
    fun productsToJson(list: List<ApiClient.Product>): String =
        JSONArray().apply {
            list.forEach { p ->
                put(
                    JSONObject()
                        .put("id", p.id)
                        .put("name", p.name)
                        .put("isbn", p.isbn ?: "")
                        .put("price", p.price)
                        .put("coverUrl", p.coverUrl)
                        .put("description", p.description)
                        .put("productType", p.productType),
                )
            }
        }.toString()
}
