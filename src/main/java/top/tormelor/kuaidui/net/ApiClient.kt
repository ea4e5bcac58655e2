/*
 * Wraps the app's HTTP backend as a singleton that keeps no session of its own, so every
 * authenticated call must be given the token that login returned. Most public methods build an
 * OkHttp request against the mutable baseUrl and add a Bearer header through auth when a token is
 * present. They then hand the request to requestJson, which sends it on the shared client and
 * turns empty, HTML, unparseable or network failures into RuntimeException. The caller checks the
 * body's ok flag, throwing the server's msg or a fixed fallback when it is false, and maps fields
 * into the nested data classes with lenient opt* defaults. logout, logTransfer and
 * fetchTransferStats call the client directly, and the first two swallow every error. Each call
 * uses execute(), so it blocks the calling thread until the response or a timeout arrives.
 */
package top.tormelor.kuaidui.net

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import top.tormelor.kuaidui.BuildConfig

object ApiClient {

    /**
     * Media type shared by every JSON POST body built in this object; multipart uploads use their
     * own text/plain part type instead.
     */
    private val jsonType: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * One client is reused by all requests so connections are pooled: 20 seconds to connect, 30
     * seconds each for reads and writes, and a retry when a connection attempt fails.
     */
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

    /**
     * Mutable base that every URL is built from. It starts at the build-time value, can be
     * replaced through setBaseUrl, and can be overwritten by the normalization inside requestJson.
     */
    private var baseUrl: String = BuildConfig.API_BASE.trimEnd(*charArrayOf())

    /**
     * Stores the value as given, with no normalization; the next requestJson call normalizes it,
     * but only after that request's URL has already been built from the raw value.
     */
    fun setBaseUrl(u: String) { baseUrl = u }

    /**
     * Public call, no token: limit is put into the query as is, so the default asks the server for
     * 5 entries.
     */
    fun fetchAnnouncements(limit: Int = 5): List<Announcement> {
        val req = Request.Builder().url("$baseUrl/api/announcements/list.php?limit=$limit").get().build()
        val json = requestJson(req)
        // A missing ok key counts as false, so any body without ok:true becomes an exception
        // carrying the server's msg.
        if (!json.optBoolean("ok", false)) {
            throw RuntimeException(json.optString("msg", ""))
        }
        // An absent list yields an empty result instead of an error. getJSONObject below still
        // throws when an element is not an object.
        val arr = json.optJSONArray("list") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Announcement(
                id = o.optInt("id"),
                title = o.optString("title"),
                content = o.optString("content"),
            )
        }
    }

    /**
     * Returns the session data, or throws. A banned account throws AppBannedException even though
     * the token was issued, so callers must catch that type separately from ordinary failures.
     */
    fun login(username: String, password: String): LoginResult {
        val body =
            JSONObject()
                .put("username", username)
                .put("password", password)
                .toString()
                .toRequestBody(jsonType)

        val req =
            Request.Builder()
                .url("$baseUrl/api/auth/login.php")
                .post(body)
                .build()

        val json = requestJson(req)
        // On failure the current baseUrl is appended to the server's msg, so the user sees which
        // server rejected the login.
        if (!json.optBoolean("ok", false)) {
            throw RuntimeException(json.optString("msg", "") + "" + baseUrl)
        }
        // Success needs both a user object and a non-blank token; either one missing ends the
        // login with an exception, even when ok is true.
        val userObj =
            json.optJSONObject("user")
                ?: throw RuntimeException("")
        val token = json.optString("token")
        if (token.isBlank()) throw RuntimeException("")
        // The id defaults to 0 and a blank server username falls back to the name that was typed
        // in, so User is always filled.
        val user =
            User(
                id = userObj.optInt("id", 0),
                username =
                    userObj.optString("username").ifBlank { username },
            )
        // VIP is true if either flag is set. For example, vip:false with cmtOwned:true still gives
        // vip = true.
        val vip =
            json.optBoolean("vip", false) ||
                json.optBoolean("cmtOwned", false)
        val adminLogin = json.optBoolean("adminLogin", false)
        // The top-level adminRole wins; the copy inside the user object is read only when the
        // top-level one is blank.
        val adminRole =
            json.optString("adminRole").ifBlank { userObj.optString("adminRole") }
        val result =
            LoginResult(
                token = token,
                user = user,
                vip = vip,
                adminLogin = adminLogin,
                adminRole = adminRole,
            )
        // The ban check runs after the result is built but throws instead of returning it. It
        // passes token and user as loginPair, so the caller can still use the issued session, for
        // example to file a complaint.
        if (json.optBoolean("banned", false)) {
            throw AppBannedException(
                json.optString("banReason", ""),
                json.optString("contactPlatform", "https://chat.example"),
                json.optString("contactAuthor", "https://shop.example/author.php?id=56"),
                token to user,
            )
        }
        return result
    }

    /**
     * Reads login and ban state for a token. Boolean fields default to false and the contact
     * fields fall back to the constants in the code when the server omits them.
     */
    fun fetchAuthStatus(token: String): AuthStatus {
        val req =
            Request.Builder()
                .url("$baseUrl/api/auth/status.php")
                .get()
                .auth(token)
                .build()
        val json = requestJson(req)
        if (!json.optBoolean("ok", false)) {
            throw RuntimeException(json.optString("msg", ""))
        }
        return AuthStatus(
            loggedIn = json.optBoolean("loggedIn"),
            banned = json.optBoolean("banned"),
            banReason = json.optString("banReason"),
            contactPlatform = json.optString("contactPlatform", "https://chat.example"),
            contactAuthor = json.optString("contactAuthor", "https://shop.example/author.php?id=56"),
        )
    }

    /**
     * Lists the caller's complaints from the same endpoint that fetchComplaintDetail uses with an
     * id and that create/reply use with POST actions.
     */
    fun fetchComplaints(token: String): List<ComplaintItem> {
        val req =
            Request.Builder()
                .url("$baseUrl/api/complaints/index.php")
                .get()
                .auth(token)
                .build()
        val json = requestJson(req)
        if (!json.optBoolean("ok", false)) {
            throw RuntimeException(json.optString("msg"))
        }
        val arr = json.optJSONArray("list") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ComplaintItem(
                id = o.optInt("id"),
                title = o.optString("title"),
                body = o.optString("body"),
                status = o.optString("status"),
                statusLabel = o.optString("statusLabel"),
                createdAt = o.optString("createdAt"),
            )
        }
    }

    /**
     * The id query switches the shared complaints endpoint into detail mode.
     */
    fun fetchComplaintDetail(token: String, id: Int): ComplaintDetail {
        val req =
            Request.Builder()
                .url("$baseUrl/api/complaints/index.php?id=$id")
                .get()
                .auth(token)
                .build()
        val json = requestJson(req)
        if (!json.optBoolean("ok", false)) {
            throw RuntimeException(json.optString("msg"))
        }
        // getJSONObject throws when the complaint object is missing, so an ok:true reply without
        // it fails here instead of returning an empty detail.
        val o = json.getJSONObject("complaint")
        // Missing messages give a detail with an empty thread. Each message's fields default to 0
        // or empty.
        val list = json.optJSONArray("messages") ?: JSONArray()
        val messages =
            (0 until list.length()).map { i ->
                val m = list.getJSONObject(i)
                ComplaintMessage(
                    id = m.optInt("id"),
                    role = m.optString("role"),
                    name = m.optString("name"),
                    body = m.optString("body"),
                    imageUrl = m.optString("imageUrl"),
                    createdAt = m.optString("createdAt"),
                )
            }
        return ComplaintDetail(
            id = o.optInt("id"),
            title = o.optString("title"),
            status = o.optString("status"),
            statusLabel = o.optString("statusLabel"),
            messages = messages,
        )
    }

    /**
     * Posts action "create". The returned id comes from optInt, so a reply without an id gives 0
     * instead of an error.
     */
    fun createComplaint(
        token: String,
        title: String,
        body: String,
    ): Int {
        val b =
            JSONObject()
                .put("action", "create")
                .put("title", title)
                .put("body", body)
                .toString()
                .toRequestBody(jsonType)
        val req =
            Request.Builder()
                .url("$baseUrl/api/complaints/index.php")
                .post(b)
                .auth(token)
                .build()
        val json = requestJson(req)
        if (!json.optBoolean("ok", false)) {
            throw RuntimeException(json.optString("msg"))
        }
        return json.optInt("id")
    }

    /**
     * Adds a message to an existing complaint through action "reply" on the shared endpoint; only
     * success or an exception comes back.
     */
    fun replyComplaint(
        token: String,
        id: Int,
        body: String,
        imageBase64: String? = null,
    ) {
        val o = JSONObject().put("action", "reply").put("id", id).put("body", body)
        // Null or blank image data is left out of the body entirely, so the server receives no
        // imageBase64 key at all.
        if (!imageBase64.isNullOrBlank()) {
            o.put("imageBase64", imageBase64)
        }
        val b = o.toString().toRequestBody(jsonType)
        val req =
            Request.Builder()
                .url("$baseUrl/api/complaints/index.php")
                .post(b)
                .auth(token)
                .build()
        val json = requestJson(req)
        if (!json.optBoolean("ok", false)) {
            throw RuntimeException(json.optString("msg"))
        }
    }

    /**
     * Reports whether the account owns the entitlement. resourceId, buyUrl and message use the
     * literal defaults in the code when absent, so the UI always has a purchase target.
     */
    fun checkCmtEntitlement(token: String): CmtEntitlement {
        val req =
            Request.Builder()
                .url("$baseUrl/api/app/cmt_entitlement.php")
                .get()
                .auth(token)
                .build()
        val json = requestJson(req)
        if (!json.optBoolean("ok", false)) {
            throw RuntimeException(json.optString("msg", ""))
        }
        return CmtEntitlement(
            owned = json.optBoolean("owned", false),
            resourceId = json.optInt("resourceId", 11),
            buyUrl = json.optString("buyUrl", "https://shop.example/resource.php?id=11"),
            message =
                json.optString(
                    "message",
                    "您的激活码可能在盗版平台或者官方未授权，请到shop.example重新下单才能使用在线功能（作者手动发放的也算）",
                ),
        )
    }

    /**
     * Adds a Bearer Authorization header only for a non-blank token; otherwise the builder is
     * returned unchanged and the request goes out anonymously.
     */
    private fun Request.Builder.auth(token: String): Request.Builder =
        if (token.isNotBlank()) {
            header("Authorization", "Bearer $token")
        } else {
            this
        }

    /**
     * Plain-argument form of the extension above. Both compile to the JVM signature
     * (Request.Builder, String), so JvmName is needed to avoid a declaration clash.
     */
    @JvmName("authOf") private fun auth(builder: Request.Builder, token: String): Request.Builder = builder.auth(token)

    /**
     * Rejects a blank body before parsing. The JSONObject constructor throws JSONException, a
     * RuntimeException, for text that is not a JSON object.
     */
    private fun parseObj(bodyStr: String): JSONObject {
        if (bodyStr.isBlank()) throw RuntimeException("")
        return JSONObject(bodyStr)
    }

    /**
     * 执行请求并解析 JSON 响应：先规范化 [baseUrl]，修正重复的 `/api/api/` 路径；
     * 空响应、HTML 响应与网络异常统一转为 RuntimeException。
     */
    private fun requestJson(req: Request): JSONObject {
        // Only the encoded path is kept, without host or query, for the HTML and parse error
        // messages.
        var urlFallback = ""
        try {
            urlFallback = req.url.encodedPath
        } catch (_: Exception) {
        }
        return try {
            // Normalization is delegated to AppPrefs. The base is rewritten only when the result
            // differs, and that affects later requests, not the req passed in.
            val normalized = AppPrefs.normalizeApiBase(baseUrl)
            if (normalized != baseUrl.trimEnd(*charArrayOf())) {
                baseUrl = normalized
            }
            // A URL containing a doubled /api/api/ segment is rebuilt with a single /api/, for
            // example base/api/api/health.php becomes base/api/health.php.
            val safeReq =
                if (req.url.toString().contains("/api/api/", ignoreCase = true)) {
                    val fixed =
                        req.url.toString().replace("/api/api/", "/api/")
                    req.newBuilder().url(fixed).build()
                } else {
                    req
                }
            // use closes the response even when one of the checks below throws, so pooled
            // connections are released.
            client.newCall(safeReq).execute().use { resp ->
                val raw = resp.body?.string() ?: ""
                // A missing Content-Type is treated as empty, which leaves only the leading '<'
                // check to detect HTML.
                val ct = resp.header("Content-Type") ?: ""
                val urlDbg = safeReq.url.toString()
                // A blank body fails here with the status code and full URL, before any parsing is
                // tried.
                if (raw.isBlank()) {
                    throw RuntimeException(
                        "" + resp.code + "" + urlDbg,
                    )
                }
                // HTML is caught either by its leading '<' after whitespace or by the header, so
                // an error page served with status 200 still becomes an exception.
                if (raw.trimStart().startsWith("<") ||
                    ct.contains("text/html", ignoreCase = true)
                ) {
                    throw RuntimeException(
                        "" + resp.code + "" + urlFallback + "",
                    )
                }
                val json =
                    try {
                        // The JSON error text is appended to the status and path, so a truncated
                        // body shows both where and why parsing failed.
                        parseObj(raw)
                    } catch (e: Exception) {
                        throw RuntimeException(
                            "" + resp.code + "" + urlFallback + "\n" + e.message,
                        )
                    }
                // On a non-success status this check can raise an HTTP-coded exception with the
                // body's msg. When it does not, the parsed object is returned as is and callers
                // still test ok.
                if (!resp.isSuccessful && !json.has("")) {
                    throw RuntimeException(
                        "HTTP " + resp.code + "" + json.optString("msg", ""),
                    )
                }
                json
            }
        } catch (e: RuntimeException) {
            // Exceptions already raised above, including JSONException, pass through unchanged
            // instead of being wrapped again.
            throw e
        } catch (e: java.net.UnknownHostException) {
            // The three specific IOException subclasses must come before the generic IOException
            // clause, or they would never be reached. Each message carries the current baseUrl.
            throw RuntimeException(
                "" + baseUrl,
            )
        } catch (e: javax.net.ssl.SSLException) {
            throw RuntimeException(
                "" + baseUrl + "\n" + e.message,
            )
        } catch (e: java.net.SocketTimeoutException) {
            throw RuntimeException("" + baseUrl)
        } catch (e: java.io.IOException) {
            // Any other I/O failure keeps its own message followed by the base URL.
            throw RuntimeException("" + e.message + "\n" + baseUrl)
        }
    }

    /**
     * Needs both ok and teach to be true; otherwise it throws with the two flag values. Callers
     * rely on the absence of an exception, not on the returned text.
     */
    fun pingHealth(): String {
        val req =
            Request.Builder()
                .url("$baseUrl/api/health.php")
                .get()
                .build()
        val json = requestJson(req)
        if (!json.optBoolean("ok", false)) {
            throw RuntimeException(json.optString("msg", ""))
        }
        // api reads the same ok key that was just checked, so at this point it can only be true;
        // only teach can still fail the check below.
        val api = json.optBoolean("ok", false)
        val teach = json.optBoolean("teach", false)
        if (!api || !teach) {
            throw RuntimeException("" + api + " teach=" + teach)
        }
        return ""
    }

    /**
     * Alias that runs the same health check; it does not create or refresh any token.
     */
    fun ensureSession(): String = pingHealth()

    /**
     * The status filter is URL-encoded. A blank status drops the query string, and the default
     * asks only for paid orders.
     */
    fun fetchMyOrders(token: String, status: String = "paid"): List<Order> {
        val q = if (status.isBlank()) "" else "?status=${URLEncoder.encode(status, "UTF-8")}"
        val resp = requestJson(
            auth(Request.Builder().url(baseUrl + "/api/orders/mine.php" + q).get(), token).build(),
        )
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "订单失败"))
        val arr = resp.optJSONArray("list") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A blank isbn becomes null and a missing productType defaults to teach;
            // fetchPurchasedPreview branches on both values.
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

    /**
     * Unlike most readers here, this uses getInt/getString, so a missing user, id or username
     * throws JSONException instead of producing defaults.
     */
    fun me(token: String): User {
        val resp = requestJson(auth(Request.Builder().url(baseUrl + "/api/auth/me.php").get(), token).build())
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "未登录"))
        val u = resp.getJSONObject("user")
        return User(u.getInt("id"), u.getString("username"))
    }

    /**
     * Bypasses requestJson: the server's answer is never read, and every exception, network ones
     * included, is swallowed, so logout never fails from the caller's view.
     */
    fun logout(token: String) {
        val req = auth(
            Request.Builder().url(baseUrl + "/api/auth/logout.php").post("{}".toRequestBody(jsonType)),
            token,
        ).build()
        // 退出登录失败时忽略异常
        try {
            // close() releases the connection even though the response body is ignored.
            client.newCall(req).execute().close()
        } catch (_: Exception) {
        }
    }

    /**
     * Public catalogue call with no token; fields default leniently and a blank isbn becomes null,
     * as in fetchMyOrders.
     */
    fun fetchProducts(): List<Product> {
        val resp = requestJson(Request.Builder().url(baseUrl + "/api/products/list.php").get().build())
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

    /**
     * Creates an order for one product. The caller passes outTradeNo from the result to pay,
     * payMock or orderStatus.
     */
    fun createOrder(token: String, productId: Int): Order {
        val body = JSONObject().put("product_id", productId).toString()
        val resp = requestJson(
            auth(Request.Builder().url(baseUrl + "/api/orders/create.php").post(body.toRequestBody(jsonType)), token).build(),
        )
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "下单失败"))
        val o = resp.getJSONObject("order")
        val isbnRaw = o.optString("isbn")
        // id, outTradeNo, amount, status and productId use get*, so an order missing any of them
        // throws JSONException. The remaining fields fall back to defaults.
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
        // Identifies the order only by outTradeNo. The raw response is returned, so callers read
        // any extra fields themselves.
        val body = JSONObject().put("out_trade_no", outTradeNo).toString()
        val resp = requestJson(
            auth(Request.Builder().url(baseUrl + "/api/orders/pay_mock.php").post(body.toRequestBody(jsonType)), token)
                .build(),
        )
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "支付失败"))
        return resp
    }

    /**
     * Asks the server to start a payment of the given type and returns what the client needs to
     * launch it.
     */
    fun pay(token: String, outTradeNo: String, payType: String = "alipay"): PayLaunch {
        val body = JSONObject().put("out_trade_no", outTradeNo).put("pay_type", payType).toString()
        val resp = requestJson(
            auth(Request.Builder().url(baseUrl + "/api/orders/pay.php").post(body.toRequestBody(jsonType)), token).build(),
        )
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "调起支付失败"))
        // outTradeNo falls back to the one sent, the server's lowercase qrcode key is mapped to
        // qrCode, and a missing status reads PENDING.
        return PayLaunch(
            outTradeNo = resp.optString("outTradeNo", outTradeNo),
            payUrl = resp.optString("payUrl"),
            qrCode = resp.optString("qrcode"),
            provider = resp.optString("provider"),
            status = resp.optString("status", "PENDING"),
        )
    }

    /**
     * The trade number is URL-encoded into the query. The returned status is the raw server
     * string, empty if absent, so callers compare it themselves.
     */
    fun orderStatus(token: String, outTradeNo: String): String {
        val resp = requestJson(
            auth(
                Request.Builder().url(baseUrl + "/api/orders/status.php?out_trade_no=" + URLEncoder.encode(outTradeNo, "UTF-8")).get(),
                token,
            ).build(),
        )
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "查询失败"))
        return resp.optString("status")
    }

    /** 教辅检索列表（关键词 or ISBN）。 */
    fun searchTeach(q: String = "", isbn: String = ""): List<TeachBook> {
        // Both parameters are always sent and encoded, even when empty, so the server decides
        // between keyword and ISBN search.
        val url = baseUrl + "/api/teach/search.php?q=" + URLEncoder.encode(q, "UTF-8") + "&isbn=" + URLEncoder.encode(isbn, "UTF-8")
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
        // A positive id takes precedence and the isbn argument is then ignored. For example id=7
        // sends id=7 whatever isbn holds.
        val q = if (id > 0) "id=$id" else "isbn=" + URLEncoder.encode(isbn, "UTF-8")
        // auth already skips blank tokens, so this check only repeats that rule.
        val req = Request.Builder().url(baseUrl + "/api/teach/pack.php?" + q).get().let {
            if (token.isNotBlank()) auth(it, token) else it
        }
        val resp = requestJson(req.build())
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "教辅包失败"))
        // Returns only the pack object, re-serialized; an ok reply without a pack object still
        // throws.
        return resp.optJSONObject("pack")?.toString()
            ?: throw RuntimeException("教辅包为空")
    }

    /**
     * Same contract as fetchTeachPack, but with no selector: the server decides which word pack to
     * return.
     */
    fun fetchWordPack(token: String = ""): String {
        val reqBuilder = Request.Builder().url(baseUrl + "/api/words/pack.php").get()
        val resp = requestJson((if (token.isNotBlank()) auth(reqBuilder, token) else reqBuilder).build())
        if (!resp.optBoolean("ok")) throw RuntimeException(resp.optString("msg", "单词包失败"))
        return resp.optJSONObject("pack")?.toString() ?: throw RuntimeException("单词包为空")
    }

    /**
     * 已购商品预览（教辅题库 / 单词包）：返回资源包 JSON 与预览文本。
     */
    fun fetchPurchasedPreview(order: Order, token: String): Pair<String, String> {
        // A token is required here even though the pack fetchers accept a blank one.
        if (token.isBlank()) throw RuntimeException("请先登录后再查看资源包")
        // productType "words" picks the word pack; every other type goes through the ISBN path,
        // which throws if the order has no ISBN.
        val json = if (order.productType == "words") {
            fetchWordPack(token)
        } else {
            val isbn = order.isbn ?: throw RuntimeException("订单未关联 ISBN")
            fetchTeachPack(isbn, token)
        }
        // The fetched text is parsed again to build the preview, while the original string is
        // returned unchanged as the first element of the pair.
        val root = JSONObject(json)
        val sb = StringBuilder()
        if (order.productType == "words") {
            val words = root.optJSONArray("words")
            // Shows at most 80 words, numbered from 1. For example 100 words list 1 to 80, then a
            // note about the other 20.
            val total = words?.length() ?: 0
            sb.append("共 $total 个单词\n\n")
            if (words != null) {
                for (i in 0 until minOf(total, 80)) {
                    // Entries that are not objects are skipped without renumbering, so gaps can
                    // appear in the numbering.
                    val w = words.optJSONObject(i) ?: continue
                    sb.append("${i + 1}. ${w.optString("word")}  ${w.optString("meaning")}\n")
                }
                if (total > 80) sb.append("\n…其余 ${total - 80} 个略\n")
            }
        } else {
            // A teach pack may hold the full text in rawText, questions in an array, or both.
            val raw = root.optString("rawText")
            val qs = root.optJSONArray("questions")
            val total = qs?.length() ?: 0
            // bookName and isbn in the pack win over the order's values; "-" is shown only when
            // both ISBN sources are empty.
            sb.append("书名：${root.optString("bookName", order.productName)}\n")
            sb.append("ISBN：${root.optString("isbn", order.isbn ?: "-")}\n")
            // 单题且有整文（或首题答案较长）时按整文分页预览
            if (total <= 1 && (raw.isNotBlank() || (qs?.optJSONObject(0)?.optString("answer")?.length ?: 0) > 200)) {
                // rawText wins; otherwise the first answer is used, which was either over 200
                // characters or the branch would not have been taken.
                val fullText = if (raw.isNotBlank()) {
                    raw
                } else {
                    qs?.optJSONObject(0)?.optString("answer") ?: ""
                }
                // Ceiling division with at least one page. For example 1000 characters gives (1000
                // + 359) / 360 = 3 pages, and empty text still reports 1.
                val pages = maxOf((fullText.length + PREVIEW_CHARS - 1) / PREVIEW_CHARS, 1)
                sb.append("整文答案 · 已分页（共 $pages 页，${fullText.length} 字）\n\n")
                // Only the first page, up to 360 characters, goes into the preview; the remaining
                // pages are left to the device.
                sb.append("【第1页预览】\n").append(fullText.take(PREVIEW_CHARS))
                if (fullText.length > PREVIEW_CHARS) sb.append("\n\n…其余页在手环上翻页查看")
            } else {
                // List mode is used when there is more than one question, or a single short answer
                // with no rawText.
                sb.append("共 $total 页/题\n\n")
                if (qs != null) {
                    // At most 12 questions are listed and each answer is cut at 160 characters
                    // with an ellipsis. For example 15 questions show 12, then a note for 3.
                    for (i in 0 until minOf(total, PREVIEW_MAX_ITEMS)) {
                        val q = qs.optJSONObject(i) ?: continue
                        sb.append("${i + 1}. ${q.optString("title")}\n")
                        val ans = q.optString("answer")
                        sb.append("   ${ans.take(160)}" + (if (ans.length > 160) "…" else "") + "\n\n")
                    }
                    if (total > PREVIEW_MAX_ITEMS) sb.append("…其余 ${total - PREVIEW_MAX_ITEMS} 页在手环上查看\n")
                }
            }
        }
        // Returns the pack JSON for sending to a device, plus the preview text with trailing blank
        // lines trimmed.
        return json to sb.toString().trim()
    }

    /** 整文预览每页字数。 */
    private const val PREVIEW_CHARS = 360

    /**
     * Cap on questions listed in the list-mode preview of fetchPurchasedPreview.
     */
    private const val PREVIEW_MAX_ITEMS = 12

    /**
     * Fire-and-forget usage report that does nothing without a token.
     */
    fun logTransfer(token: String, type: String, title: String, itemCount: Int, meta: String) {
        if (token.isBlank()) return
        val json = JSONObject()
            .put("type", type)
            .put("title", title)
            .put("item_count", itemCount)
            .put("meta", meta)
            .toString()
        val req = auth(
            Request.Builder()
                .url(baseUrl + "/api/transfer/log.php")
                .post(json.toRequestBody(jsonType)),
            token
        ).build()
        // The server's ok flag is never checked, and any exception is swallowed, so logging cannot
        // interrupt the caller.
        try {
            client.newCall(req).execute().close()
        } catch (_: Exception) {
            // 统计上报失败不影响主流程
        }
    }

    /** 暂存到 inbox，返回取件码；失败返回空串 */
    fun stageInbox(token: String, type: String, packJson: String): String {
        // Without a token nothing is sent and the caller gets the same empty result as on failure.
        if (token.isBlank()) return ""
        // Text that is not a JSON object is still sent, wrapped as a string under the raw key.
        val pack = try {
            org.json.JSONObject(packJson)
        } catch (_: Exception) {
            org.json.JSONObject().put("raw", packJson)
        }
        val json = org.json.JSONObject()
            .put("type", type)
            .put("pack", pack)
            .toString()
        val req = auth(
            Request.Builder()
                .url(baseUrl + "/api/transfer/inbox.php")
                .post(json.toRequestBody(jsonType)),
            token
        ).build()
        // Every failure, server refusal or network error, collapses to an empty pull code, so
        // callers cannot tell them apart.
        return try {
            val obj = requestJson(req)
            if (!obj.optBoolean("ok", false)) "" else obj.optString("pull_code")
        } catch (_: Exception) {
            ""
        }
    }

    /** 推送到指定设备码的设备 */
    fun pushToDevice(token: String, deviceCode: String, type: String, packJson: String) {
        // The code is trimmed and upper-cased before use, and then has to be at least 4 characters
        // long.
        val code = deviceCode.trim().uppercase()
        if (token.isBlank() || code.length < 4) {
            throw RuntimeException("请先在「我的」填写手环设置里的 6 位设备码")
        }
        // Non-JSON pack text is wrapped under raw, as in stageInbox.
        val pack = try {
            org.json.JSONObject(packJson)
        } catch (_: Exception) {
            org.json.JSONObject().put("raw", packJson)
        }
        val json = org.json.JSONObject()
            .put("device_code", code)
            .put("type", type)
            .put("pack", pack)
            .toString()
        val req = auth(
            Request.Builder()
                .url(baseUrl + "/api/transfer/device.php")
                .post(json.toRequestBody(jsonType)),
            token
        ).build()
        // Unlike stageInbox, failures here are thrown to the caller.
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg", "推送到手环失败"))
        }
    }

    /** 将设备码绑定到当前用户 */
    fun bindDevice(token: String, deviceCode: String): org.json.JSONObject {
        // Only trimmed, unlike pushToDevice, so the code is sent with its case as entered.
        val code = deviceCode.trim()
        if (token.isBlank() || code.length < 4) {
            throw RuntimeException("设备码无效")
        }
        val json = org.json.JSONObject()
            .put("device_code", code)
            .toString()
        val req = auth(
            Request.Builder()
                .url(baseUrl + "/api/device/bind.php")
                .post(json.toRequestBody(jsonType)),
            token
        ).build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg", "绑定失败"))
        }
        // The whole response is returned for callers that need fields beyond ok.
        return obj
    }

    /** 将设备码从当前用户解绑 */
    fun unbindDevice(token: String, deviceCode: String) {
        // Same validation and body shape as bindDevice; only the endpoint differs.
        val code = deviceCode.trim()
        if (token.isBlank() || code.length < 4) {
            throw RuntimeException("设备码无效")
        }
        val json = org.json.JSONObject()
            .put("device_code", code)
            .toString()
        val req = auth(
            Request.Builder()
                .url(baseUrl + "/api/device/unbind.php")
                .post(json.toRequestBody(jsonType)),
            token
        ).build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg", "解绑失败"))
        }
    }

    /** 查询设备码是否已被谁绑定（无需登录；登录后可区分 mine） */
    fun deviceBindStatus(token: String, deviceCode: String): DeviceBindStatus {
        // No length check is made here; the trimmed code is URL-encoded as given.
        val code = deviceCode.trim()
        val url = baseUrl + "/api/device/status.php" +
            "?code=" + URLEncoder.encode(code, "UTF-8")
        val builder = Request.Builder().url(url).get()
        // With a token the server can also report whether the binding belongs to the caller.
        val req = if (token.isNotBlank()) auth(builder, token).build() else builder.build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg", "查询失败"))
        }
        // bound and mine default to false and boundAt to empty when the server omits them.
        return DeviceBindStatus(
            bound = obj.optBoolean("bound"),
            mine = obj.optBoolean("mine"),
            boundAt = obj.optString("bound_at")
        )
    }

    /** 提交「待授权」申请（无需 Token） */
    fun postAuthRequest(deviceCode: String) {
        // Sent without any Authorization header; only the trimmed code's length is checked.
        val code = deviceCode.trim()
        if (code.length < 4) {
            throw RuntimeException("设备码无效")
        }
        val json = org.json.JSONObject()
            .put("device_code", code)
            .toString()
        val req = Request.Builder()
            .url(baseUrl + "/api/device/auth_request.php")
            .post(json.toRequestBody(jsonType))
            .build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg", "提交授权请求失败"))
        }
    }

    /** 拉取 since 之后的待授权列表 */
    fun fetchAuthPending(sinceId: Int = 0): List<AuthPendingItem> {
        // sinceId goes into the query unencoded as an integer; the default 0 asks for the list
        // from the start.
        val url = baseUrl + "/api/device/auth_pending.php" +
            "?since=" + sinceId
        val req = Request.Builder().url(url).get().build()
        val obj = requestJson(req)
        // A server refusal yields an empty list instead of an exception; network and parse errors
        // from requestJson still throw.
        if (!obj.optBoolean("ok", false)) {
            return emptyList()
        }
        val arr = obj.optJSONArray("list") ?: return emptyList()
        val out = ArrayList<AuthPendingItem>()
        for (i in 0 until arr.length()) {
            // Rows that are not objects, or whose trimmed code is shorter than 4 characters, are
            // dropped without error.
            val row = arr.optJSONObject(i) ?: continue
            val code = row.optString("device_code").trim()
            val id = row.optInt("id")
            if (code.length < 4) continue
            out.add(AuthPendingItem(id, code))
        }
        return out
    }

    /** 标记待授权申请的处理状态 */
    fun consumeAuthRequest(id: Int, deviceCode: String, status: String = "done") {
        // The device code is sent untrimmed and status defaults to done.
        val json = org.json.JSONObject()
            .put("id", id)
            .put("device_code", deviceCode)
            .put("status", status)
            .toString()
        val req = Request.Builder()
            .url(baseUrl + "/api/device/auth_consume.php")
            .post(json.toRequestBody(jsonType))
            .build()
        // The ok flag of the response is not checked, so only transport or parse errors reach the
        // caller.
        requestJson(req)
    }

    /** 将 6 位激活码下发到设备 */
    fun deliverAuthCode(deviceCode: String, activationCode: String) {
        // Both values are trimmed before checking. The device code needs at least 4 characters and
        // the activation code exactly 6.
        val code = deviceCode.trim()
        val ac = activationCode.trim()
        if (code.length < 4 || ac.length != 6) {
            throw RuntimeException("下发参数无效")
        }
        val json = org.json.JSONObject()
            .put("device_code", code)
            .put("activation_code", ac)
            .toString()
        val req = Request.Builder()
            .url(baseUrl + "/api/device/auth_deliver.php")
            .post(json.toRequestBody(jsonType))
            .build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg", "下发失败"))
        }
    }

    /**
     * Goes to the client directly, without requestJson. A blank body fails in parseObj, HTML or
     * invalid JSON throws JSONException, and I/O errors propagate unwrapped.
     */
    fun fetchTransferStats(token: String): TransferStats {
        val req = auth(
            Request.Builder().url(baseUrl + "/api/transfer/stats.php").get(),
            token
        ).build()
        client.newCall(req).execute().use { resp ->
            val obj = parseObj(resp.body?.string().orEmpty())
            if (!obj.optBoolean("ok", false)) {
                throw RuntimeException(obj.optString("msg", "统计失败"))
            }
            // Counts are read from a nested stats object when present, else from the top level;
            // missing counts are 0.
            val nested = obj.optJSONObject("stats")
            val data = nested ?: obj
            return TransferStats(
                data.optInt("wordUploadCount"),
                data.optInt("teachTransferCount")
            )
        }
    }

    /**
     * Public settings read without a token; only the group label has a non-empty default.
     */
    fun fetchAppConfig(): AppPublicConfig {
        val req = Request.Builder()
            .url(baseUrl + "/api/app/config.php")
            .get()
            .build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg"))
        }
        return AppPublicConfig(
            obj.optString("qqGroup"),
            obj.optString("qqGroupLabel", "QQ 交流群"),
            obj.optString("supportUrl"),
            obj.optString("aftersaleTip")
        )
    }

    /**
     * A missing product object throws JSONException; its fields then map like fetchProducts, with
     * a blank isbn turned into null.
     */
    fun fetchProductDetail(id: Int): Product {
        val req = Request.Builder()
            .url(baseUrl + "/api/products/detail.php?id=$id")
            .get()
            .build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg"))
        }
        val p = obj.getJSONObject("product")
        return Product(
            p.optInt("id"),
            p.optString("name"),
            p.optString("isbn").takeIf { it.isNotBlank() },
            p.optDouble("price"),
            p.optString("coverUrl"),
            p.optString("description"),
            p.optString("productType", "teach")
        )
    }

    /**
     * Lists after-sale requests; each element must be an object, or getJSONObject throws.
     */
    fun fetchAfterSales(token: String): List<AfterSaleItem> {
        val req = auth(
            Request.Builder().url(baseUrl + "/api/orders/aftersale.php").get(),
            token
        ).build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg"))
        }
        val arr = obj.optJSONArray("list") ?: JSONArray()
        val out = mutableListOf<AfterSaleItem>()
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            out.add(
                AfterSaleItem(
                    a.optInt("id"),
                    a.optInt("orderId"),
                    a.optString("outTradeNo"),
                    a.optString("productName"),
                    a.optDouble("amount"),
                    a.optString("reason"),
                    a.optString("status"),
                    a.optString("statusLabel")
                )
            )
        }
        return out
    }

    /**
     * POSTs action "apply" to the same endpoint that the GET above reads.
     */
    fun applyAfterSale(token: String, orderId: Int, reason: String) {
        val json = JSONObject()
            .put("action", "apply")
            .put("order_id", orderId)
            .put("reason", reason)
            .toString()
        val req = auth(
            Request.Builder()
                .url(baseUrl + "/api/orders/aftersale.php")
                .post(json.toRequestBody(jsonType)),
            token
        ).build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg", "申请失败"))
        }
    }

    fun requestPlatformAfterSale(token: String, afterSaleId: Int, note: String = "") {
        // A blank note is replaced with the fixed default text before sending.
        val json = JSONObject()
            .put("action", "platform")
            .put("id", afterSaleId)
            .put("note", note.ifBlank { "双方无法协商一致，申请平台介入" })
            .toString()
        val req = auth(
            Request.Builder()
                .url(baseUrl + "/api/orders/aftersale.php")
                .post(json.toRequestBody(jsonType)),
            token
        ).build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg", "申请失败"))
        }
    }

    /** 后台未授权/过期时，返回强提醒与作者联系方式 */
    fun checkLicense(): LicenseInfo {
        val req = Request.Builder()
            .url(baseUrl + "/api/app/license.php")
            .get()
            .build()
        // Needs no token. A server refusal throws, while an expired license still returns normally
        // with expired = true.
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg", "授权检查失败"))
        }
        // expired defaults to false; message, contact URL and label fall back to the literal
        // defaults in the code.
        return LicenseInfo(
            obj.optBoolean("expired", false),
            obj.optString(
                "message",
                "该软件已过期，后台未及时续订现已停用，请及时联系该软件的作者登录后台续订，否则将无法使用！"
            ),
            obj.optString("contactUrl", "https://contact.example/author.php?id=56"),
            obj.optString("contactLabel", "联系作者"),
            obj.optString("expiresAt")
        )
    }

    /**
     * Alias for checkLicense with identical behavior.
     */
    fun fetchLicense(): LicenseInfo = checkLicense()

  /**
   * platform and currentCode go into the query without URL encoding.
   */
  fun checkAppVersion(platform: String, currentCode: Int): AppVersionInfo {
    val req = Request.Builder()
      .url("$baseUrl/api/app/version.php?platform=$platform&current=$currentCode")
      .get().build()
    val o = requestJson(req)
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "版本检查失败"))
    // Without a latest object the version fields fall to 0 or empty, while hasUpdate still comes
    // from the top level.
    val latest = o.optJSONObject("latest")
    val histArr = o.optJSONArray("history") ?: JSONArray()
    val history = (0 until histArr.length()).map { i ->
      val it = histArr.getJSONObject(i)
      VersionHistoryItem(
        it.optInt("versionCode"), it.optString("versionName"),
        it.optString("changelog"), it.optString("downloadUrl"),
        it.optString("createdAt")
      )
    }
    return AppVersionInfo(
      o.optBoolean("hasUpdate"),
      o.optBoolean("forceUpdate"),
      latest?.optInt("versionCode") ?: 0,
      latest?.optString("versionName") ?: "",
      latest?.optString("downloadUrl") ?: "",
      latest?.optString("changelog") ?: "",
      history
    )
  }

  /**
   * uploadCost defaults to 10 when absent, and each package's numeric fields default to 0.
   */
  fun fetchPointsInfo(token: String): PointsInfo {
    val req = Request.Builder().url("$baseUrl/api/points/balance.php").get()
    val o = requestJson(auth(req, token).build())
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "点数查询失败"))
    val arr = o.optJSONArray("packages") ?: JSONArray()
    val packages = (0 until arr.length()).map { i ->
      val it = arr.getJSONObject(i)
      PointsPackage(it.optString("id"), it.optString("name"), it.optDouble("price"), it.optInt("points"))
    }
    return PointsInfo(o.optInt("balance"), o.optInt("uploadCost", 10), packages)
  }

  /**
   * Starts a points purchase. outTradeNo, amount and status use get*, so their absence throws.
   */
  fun buyPoints(token: String, packId: String): PointsBuyOrder {
    val body = JSONObject().put("pack_id", packId).toString()
    val req = Request.Builder().url("$baseUrl/api/points/buy.php")
      .post(body.toRequestBody(jsonType)).let { auth(it, token) }.build()
    val o = requestJson(req)
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "下单失败"))
    val order = o.getJSONObject("order")
    return PointsBuyOrder(
      order.getString("outTradeNo"),
      order.getDouble("amount"),
      order.getString("status"),
      order.optInt("points"),
      order.optString("packName")
    )
  }

  /**
   * isPrivate defaults to true when the server omits it.
   */
  fun myTeachUploads(token: String): List<UserTeachBook> {
    val req = Request.Builder().url("$baseUrl/api/teach/mine.php").get()
    val o = requestJson(auth(req, token).build())
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "列表失败"))
    val arr = o.optJSONArray("list") ?: JSONArray()
    return (0 until arr.length()).map { i ->
      val it = arr.getJSONObject(i)
      UserTeachBook(
        it.optInt("id"), it.optString("isbn"), it.optString("bookName"),
        it.optString("stage"), it.optString("grade"), it.optString("subject"),
        it.optString("version"), it.optBoolean("isPrivate", true)
      )
    }
  }

  /**
   * Sends a multipart form with the book metadata and the answer file, charging points as the
   * result's cost and balance show.
   */
  fun uploadTeachTxt(
    token: String,
    isbn: String,
    bookName: String,
    grade: String,
    subject: String,
    stage: String,
    version: String,
    fileName: String,
    fileBytes: ByteArray
  ): TeachUploadResult {
    // The file part is named pack_txt, typed text/plain, and named answers.txt when fileName is
    // blank.
    val mp = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
      .addFormDataPart("isbn", isbn)
      .addFormDataPart("book_name", bookName)
      .addFormDataPart("grade", grade)
      .addFormDataPart("subject", subject)
      .addFormDataPart("stage", stage)
      .addFormDataPart("version", version)
      .addFormDataPart("pack_txt", fileName.ifBlank { "answers.txt" }, fileBytes.toRequestBody("text/plain".toMediaType()))
      .build()
    val req = Request.Builder().url("$baseUrl/api/teach/upload.php")
      .post(mp).let { auth(it, token) }.build()
    val o = requestJson(req)
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "上传失败"))
    // A missing book object throws JSONException even after ok:true.
    val bk = o.getJSONObject("book")
    // Unlike myTeachUploads this keeps the hint, with a built-in default, next to cost and the new
    // balance.
    return TeachUploadResult(
      UserTeachBook(
        bk.optInt("id"),
        bk.optString("isbn"),
        bk.optString("bookName"),
        bk.optString("stage"),
        bk.optString("grade"),
        bk.optString("subject"),
        bk.optString("version"),
        bk.optBoolean("isPrivate", true)
      ),
      o.optInt("cost"),
      o.optInt("balance"),
      o.optString("hint", "自主上传仅自己可用，不可公布")
    )
  }

  /**
   * Lists the caller's essays; each element must be an object, or getJSONObject throws.
   */
  fun myEssays(token: String): List<UserEssay> {
    val req = Request.Builder().url("$baseUrl/api/essay/mine.php").get()
    val o = requestJson(auth(req, token).build())
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "列表失败"))
    val arr = o.optJSONArray("list") ?: JSONArray()
    return (0 until arr.length()).map { i ->
      val it = arr.getJSONObject(i)
      UserEssay(it.optInt("id"), it.optString("title"), it.optString("category"))
    }
  }

  /**
   * Same upload shape as uploadTeachTxt with fewer fields; the result is a Triple of essay,
   * balance and hint.
   */
  fun uploadEssayTxt(
    token: String,
    title: String,
    category: String,
    fileName: String,
    fileBytes: ByteArray
  ): Triple<UserEssay, Int, String> {
    // A blank fileName becomes essay.txt in the file part.
    val mp = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
      .addFormDataPart("title", title)
      .addFormDataPart("category", category)
      .addFormDataPart("pack_txt", fileName.ifBlank { "essay.txt" }, fileBytes.toRequestBody("text/plain".toMediaType()))
      .build()
    val req = Request.Builder().url("$baseUrl/api/essay/upload.php")
      .post(mp).let { auth(it, token) }.build()
    val o = requestJson(req)
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "上传失败"))
    val e = o.getJSONObject("essay")
    // The order is essay, points balance, hint; cost is not returned by this call.
    return Triple(
      UserEssay(e.optInt("id"), e.optString("title"), e.optString("category")),
      o.optInt("balance"),
      o.optString("hint")
    )
  }

  /**
   * The token is always passed, and auth drops it when blank.
   */
  fun fetchEssayPack(id: Int, token: String): String {
    val req = Request.Builder().url("$baseUrl/api/essay/pack.php?id=$id").get()
    val o = requestJson(auth(req, token).build())
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "作文包失败"))
    return o.optJSONObject("pack")?.toString() ?: throw RuntimeException("作文包为空")
  }

  /**
   * Asks for the android platform with the code of the running build.
   */
  fun fetchVersionInfo(): AppVersionInfo = checkAppVersion("android", BuildConfig.VERSION_CODE)

  /**
   * One after-sale request as listed by fetchAfterSales.
   */
  data class AfterSaleItem(
    val id: Int,
    val orderId: Int,
    val outTradeNo: String,
    val productName: String,
    val amount: Double,
    val reason: String,
    val status: String,
    val statusLabel: String
  )

    // ── 数据类型 ──────────────────────────────────────────────────────────
    data class Announcement(
        val id: Int,
        val title: String,
        val content: String,
    )

    /**
     * Public support settings from fetchAppConfig.
     */
    data class AppPublicConfig(
        val qqGroup: String,
        val qqGroupLabel: String,
        val supportUrl: String,
        val aftersaleTip: String,
    )

    /**
     * Result of checkCmtEntitlement; owned is false unless the server says otherwise.
     */
    data class CmtEntitlement(
        val owned: Boolean,
        val resourceId: Int,
        val buyUrl: String,
        val message: String,
    )

    /**
     * One pending request; the code is already trimmed and at least 4 characters long.
     */
    data class AuthPendingItem(
        val id: Int,
        val deviceCode: String,
    )

    /**
     * Result of fetchAuthStatus.
     */
    data class AuthStatus(
        val loggedIn: Boolean,
        val banned: Boolean,
        val banReason: String,
        val contactPlatform: String,
        val contactAuthor: String,
    )

    /**
     * Result of checkAppVersion; the version fields describe the latest release or are 0 or empty.
     */
    data class AppVersionInfo(
        val hasUpdate: Boolean,
        val forceUpdate: Boolean,
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val changelog: String,
        val history: List<VersionHistoryItem> = emptyList(),
    )

    /**
     * Thrown by login for a banned account, with message BAN followed by the reason. loginPair
     * carries the issued token and user.
     */
    class AppBannedException(
        val reason: String,
        val contactPlatform: String,
        val contactAuthor: String,
        val loginPair: Pair<String, User>? = null,
    ) : RuntimeException("BAN：$reason")

    /**
     * Successful login data; vip already merges the vip and cmtOwned flags.
     */
    data class LoginResult(
        val token: String,
        val user: User,
        val vip: Boolean,
        val adminLogin: Boolean,
        val adminRole: String,
    )

    /**
     * Result of deviceBindStatus; mine is meaningful only when a token was sent.
     */
    data class DeviceBindStatus(
        val bound: Boolean,
        val mine: Boolean,
        val boundAt: String,
    )

    /**
     * Result of checkLicense, with defaults already applied.
     */
    data class LicenseInfo(
        val expired: Boolean,
        val message: String,
        val contactUrl: String,
        val contactLabel: String,
        val expiresAt: String,
    )

    /**
     * One row of fetchComplaints.
     */
    data class ComplaintItem(
        val id: Int,
        val title: String,
        val body: String,
        val status: String,
        val statusLabel: String,
        val createdAt: String,
    )

    /**
     * One message in a complaint thread; imageUrl is empty when there is no image.
     */
    data class ComplaintMessage(
        val id: Int,
        val role: String,
        val name: String,
        val body: String,
        val imageUrl: String,
        val createdAt: String,
    )

    /**
     * Complaint header plus its message thread.
     */
    data class ComplaintDetail(
        val id: Int,
        val title: String,
        val status: String,
        val statusLabel: String,
        val messages: List<ComplaintMessage>,
    )

    /**
     * isbn is null rather than blank when the product has none.
     */
    data class Product(val id: Int, val name: String, val isbn: String?, val price: Double, val coverUrl: String, val description: String, val productType: String)
    /**
     * isbn and productType decide which pack fetchPurchasedPreview loads.
     */
    data class Order(val id: Int, val outTradeNo: String, val amount: Double, val status: String, val productId: Int, val productName: String, val isbn: String?, val productType: String)
    /**
     * Payment launch data from pay; status reads PENDING when the server omits it.
     */
    data class PayLaunch(val outTradeNo: String, val payUrl: String, val qrCode: String, val provider: String, val status: String)
    /**
     * One purchasable points package.
     */
    data class PointsPackage(val id: String, val name: String, val price: Double, val points: Int)
    /**
     * Balance, per-upload cost and packages on offer.
     */
    data class PointsInfo(val balance: Int, val uploadCost: Int, val packages: List<PointsPackage>)
    /**
     * Points purchase order from buyPoints.
     */
    data class PointsBuyOrder(val outTradeNo: String, val amount: Double, val status: String, val points: Int, val packName: String)

    // Data holder types for teaching books, uploads, transfer counts, users, essays and version history.
    data class User(val id: Int, val username: String)

    /**
     * One search hit from searchTeach.
     */
    data class TeachBook(
        val id: Int,
        val isbn: String,
        val bookName: String,
        val stage: String,
        val grade: String,
        val subject: String,
        val version: String,
    )

    /**
     * A book the user uploaded; isPrivate defaults to true when read.
     */
    data class UserTeachBook(
        val id: Int,
        val isbn: String,
        val bookName: String,
        val stage: String,
        val grade: String,
        val subject: String,
        val version: String,
        val isPrivate: Boolean,
    )

    /**
     * One earlier release listed by checkAppVersion.
     */
    data class VersionHistoryItem(
        val versionCode: Int,
        val versionName: String,
        val changelog: String,
        val downloadUrl: String,
        val createdAt: String,
    )

    /**
     * An essay owned by the user.
     */
    data class UserEssay(
        val id: Int,
        val title: String,
        val category: String,
    )

    /**
     * Counters from fetchTransferStats, 0 when absent.
     */
    data class TransferStats(
        val wordUploadCount: Int,
        val teachTransferCount: Int,
    )

    /**
     * Uploaded book plus points charged, remaining balance and hint.
     */
    data class TeachUploadResult(
        val book: UserTeachBook,
        val cost: Int,
        val balance: Int,
        val hint: String,
    )
}
