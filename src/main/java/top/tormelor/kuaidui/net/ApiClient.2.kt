package top.tormelor.kuaidui.net

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Trailing slashes are stripped because every path appended below starts with "/".
     */
    private var BASE = "https://kd.nsof.top".trimEnd('/')
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    fun fetchMyOrders(token: String, status: String = "paid"): List<Order> {
        // A blank status sends no filter at all; any other value is URL-encoded into the query.
        val q = if (status.isBlank()) "" else "?status=${URLEncoder.encode(status, "UTF-8")}"
        val resp = requestJson(
            auth(Request.Builder().url(BASE + "/api/orders/mine.php" + q).get(), token).build(),
        )
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "订单失败"))
        // A missing list yields an empty result rather than an error.
        val arr = resp.optJSONArray("list") ?: JSONArray()
        // Missing fields fall back to org.json defaults: 0 for ints, an empty string for strings
        // and NaN for amount.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Order(
                id = o.optInt("id"),
                outTradeNo = o.optString("outTradeNo"),
                amount = o.optDouble("amount"),
                status = o.optString("status"),
                productId = o.optInt("productId"),
                productName = o.optString("productName"),
                isbn = o.optString("isbn").takeIf { it.isNotBlank() },
                productType = o.optString("productType", "teach"),
            )
        }
    }

    fun me(token: String): User {
        val resp = requestJson(auth(Request.Builder().url(BASE + "/api/auth/me.php").get(), token).build())
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "未登录"))
        val u = resp.getJSONObject("user")
        return User(u.getInt("id"), u.getString("username"))
    }

    fun logout(token: String) {
        val req = auth(
            Request.Builder().url(BASE + "/api/auth/logout.php").post("{}".toRequestBody(JSON)),
            token,
        ).build()
        // 退出登录失败时忽略异常
        try {
            // The response is closed so the connection is released. Its status and any network
            // error are ignored.
            client.newCall(req).execute().close()
        } catch (_: Exception) {
        }
    }

    fun fetchProducts(): List<Product> {
        val resp = requestJson(Request.Builder().url(BASE + "/api/products/list.php").get().build())
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg"))
        val arr = resp.optJSONArray("list") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Product(
                id = o.optInt("id"),
                name = o.optString("name"),
                isbn = o.optString("isbn").takeIf { it.isNotBlank() },
                price = o.optDouble("price"),
                coverUrl = o.optString("coverUrl"),
                description = o.optString("description"),
                productType = o.optString("productType", "teach"),
            )
        }
    }

    fun createOrder(token: String, productId: Int): Order {
        val body = JSONObject().put("product_id", productId).toString()
        val resp = requestJson(
            auth(Request.Builder().url(BASE + "/api/orders/create.php").post(body.toRequestBody(JSON)), token).build(),
        )
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "下单失败"))
        // Unlike the list parsers, required fields here use get*, so a missing id, outTradeNo,
        // amount, status or productId throws instead of defaulting.
        val o = resp.getJSONObject("order")
        val isbnRaw = o.optString("isbn")
        return Order(
            id = o.getInt("id"),
            outTradeNo = o.getString("outTradeNo"),
            amount = o.getDouble("amount"),
            status = o.getString("status"),
            productId = o.getInt("productId"),
            productName = o.optString("productName"),
            isbn = isbnRaw.takeIf { it.isNotBlank() },
            productType = o.optString("productType", "teach"),
        )
    }

    /** 服务端模拟支付。 */
    fun payMock(token: String, outTradeNo: String): JSONObject {
        val body = JSONObject().put("out_trade_no", outTradeNo).toString()
        val resp = requestJson(
            auth(Request.Builder().url(BASE + "/api/orders/pay_mock.php").post(body.toRequestBody(JSON)), token)
                .build(),
        )
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "支付失败"))
        return resp
    }

    fun pay(token: String, outTradeNo: String, payType: String = "alipay"): PayLaunch {
        val body = JSONObject().put("out_trade_no", outTradeNo).put("pay_type", payType).toString()
        val resp = requestJson(
            auth(Request.Builder().url(BASE + "/api/orders/pay.php").post(body.toRequestBody(JSON)), token).build(),
        )
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "调起支付失败"))
        return PayLaunch(
            outTradeNo = resp.optString("outTradeNo", outTradeNo),
            payUrl = resp.optString("payUrl"),
            qrCode = resp.optString("qrcode"),
            provider = resp.optString("provider"),
            status = resp.optString("status", "PENDING"),
        )
    }

    fun orderStatus(token: String, outTradeNo: String): String {
        val resp = requestJson(
            auth(
                Request.Builder().url(BASE + "/api/orders/status.php?out_trade_no=" + URLEncoder.encode(outTradeNo, "UTF-8")).get(),
                token,
            ).build(),
        )
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "查询失败"))
        return resp.optString("status")
    }

    /** 教辅检索列表（关键词 or ISBN）。 */
    fun searchTeach(q: String = "", isbn: String = ""): List<TeachBook> {
        // Both parameters are always sent, even when empty.
        val url = BASE + "/api/teach/search.php?q=" + URLEncoder.encode(q, "UTF-8") + "&isbn=" + URLEncoder.encode(isbn, "UTF-8")
        val resp = requestJson(Request.Builder().url(url).get().build())
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg"))
        val arr = resp.optJSONArray("list") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            TeachBook(
                id = o.optInt("id"),
                isbn = o.optString("isbn"),
                bookName = o.optString("bookName"),
                stage = o.optString("stage"),
                grade = o.optString("grade"),
                subject = o.optString("subject"),
                version = o.optString("version"),
            )
        }
    }

    /**
     * 拉教辅包 JSON：id > 0 时按 id 查询，否则按 ISBN 查询；
     * token 非空时带登录态。
     */
    fun fetchTeachPack(isbn: String, token: String = "", id: Int = 0): String {
        // A positive id takes precedence and the isbn argument is then ignored.
        val q = if (id > 0) "id=$id" else "isbn=" + URLEncoder.encode(isbn, "UTF-8")
        val req = Request.Builder().url(BASE + "/api/teach/pack.php?" + q).get().let {
            if (token.isNotBlank()) auth(it, token) else it
        }
        val resp = requestJson(req.build())
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "教辅包失败"))
        // A response with ok set but no pack object still fails. The pack is returned
        // re-serialized as a string for the caller to parse.
        return resp.optJSONObject("pack")?.toString()
            ?: throw RuntimeException("教辅包为空")
    }

    fun fetchWordPack(token: String = ""): String {
        val reqBuilder = Request.Builder().url(BASE + "/api/words/pack.php").get()
        val resp = requestJson((if (token.isNotBlank()) auth(reqBuilder, token) else reqBuilder).build())
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "单词包失败"))
        return resp.optJSONObject("pack")?.toString() ?: throw RuntimeException("单词包为空")
    }

    /**
     * 已购商品预览（教辅题库 / 单词包）：返回资源包 JSON 与预览文本。
     */
    fun fetchPurchasedPreview(order: Order, token: String): Pair<String, String> {
        if (token.isBlank()) throw RuntimeException("请先登录后再查看资源包")
        // Only "words" selects the word pack. Any other productType is treated as a teach pack and
        // needs an ISBN.
        val json = if (order.productType == "words") {
            fetchWordPack(token)
        } else {
            val isbn = order.isbn ?: throw RuntimeException("订单未关联 ISBN")
            fetchTeachPack(isbn, token)
        }
        // Throws JSONException if the returned pack string is not a JSON object.
        val root = JSONObject(json)
        val sb = StringBuilder()
        if (order.productType == "words") {
            val words = root.optJSONArray("words")
            val total = words?.length() ?: 0
            sb.append("共 $total 个单词\n\n")
            if (words != null) {
                // At most 80 words are listed; the remainder is only counted.
                for (i in 0 until minOf(total, 80)) {
                    // Non-object entries are skipped, but numbering follows the array index, so
                    // the shown numbers can have gaps.
                    val w = words.optJSONObject(i) ?: continue
                    sb.append("${i + 1}. ${w.optString("word")}  ${w.optString("meaning")}\n")
                }
                if (total > 80) sb.append("\n…其余 ${total - 80} 个略\n")
            }
        } else {
            val raw = root.optString("rawText")
            val qs = root.optJSONArray("questions")
            val total = qs?.length() ?: 0
            sb.append("书名：${root.optString("bookName", order.productName)}\n")
            sb.append("ISBN：${root.optString("isbn", order.isbn ?: "-")}\n")
            // 单题且有整文（或首题答案较长）时按整文分页预览
            if (total <= 1 && (raw.isNotBlank() || (qs?.optJSONObject(0)?.optString("answer")?.length ?: 0) > 200)) {
                // rawText takes priority. The first answer is only used when rawText is blank.
                val fullText = if (raw.isNotBlank()) {
                    raw
                } else {
                    qs?.optJSONObject(0)?.optString("answer") ?: ""
                }
                // Ceiling division with a floor of one page: 721 characters gives (721 + 359) /
                // 360 = 3 pages, and empty text still reports 1 page.
                val pages = maxOf((fullText.length + PREVIEW_CHARS - 1) / PREVIEW_CHARS, 1)
                sb.append("整文答案 · 已分页（共 $pages 页，${fullText.length} 字）\n\n")
                sb.append("【第1页预览】\n").append(fullText.take(PREVIEW_CHARS))
                if (fullText.length > PREVIEW_CHARS) sb.append("\n\n…其余页在手环上翻页查看")
            } else {
                sb.append("共 $total 页/题\n\n")
                if (qs != null) {
                    // At most PREVIEW_MAX_ITEMS entries are shown; the remainder is only counted.
                    for (i in 0 until minOf(total, PREVIEW_MAX_ITEMS)) {
                        val q = qs.optJSONObject(i) ?: continue
                        sb.append("${i + 1}. ${q.optString("title")}\n")
                        val ans = q.optString("answer")
                        // Each answer is cut to 160 characters, with an ellipsis only when
                        // something was cut.
                        sb.append("   ${ans.take(160)}" + (if (ans.length > 160) "…" else "") + "\n\n")
                    }
                    if (total > PREVIEW_MAX_ITEMS) sb.append("…其余 ${total - PREVIEW_MAX_ITEMS} 页在手环上查看\n")
                }
            }
        }
        // The surrounding whitespace and the final newline are trimmed from the preview.
        return json to sb.toString().trim()
    }

    /** 整文预览每页字数。 */
    private const val PREVIEW_CHARS = 360

    private const val PREVIEW_MAX_ITEMS = 12
}
