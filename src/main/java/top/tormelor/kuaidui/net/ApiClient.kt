package top.tormelor.kuaidui.net

import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

object ApiClient {

    private val jsonType: MediaType = "application/json; charset=utf-8".toMediaType()

    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

    var baseUrl: String = "https://api.example".trimEnd(*charArrayOf())

    fun fetchAnnouncements(limit: Int = 5): List<Announcement> {
        val req = Request.Builder().url("$baseUrl/api/announcements/list.php?limit=$limit").get().build()
        val json = requestJson(req)
        if (!json.optBoolean("", false)) {
            throw RuntimeException(json.optString("msg", ""))
        }
        val arr = json.optJSONArray("list") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Announcement(
                id = o.optInt(""),
                title = o.optString("title"),
                content = o.optString("content"),
            )
        }
    }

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
        if (!json.optBoolean("", false)) {
            throw RuntimeException(json.optString("msg", "") + "" + baseUrl)
        }
        val userObj =
            json.optJSONObject("user")
                ?: throw RuntimeException("")
        val token = json.optString("token")
        if (token.isBlank()) throw RuntimeException("")
        val user =
            User(
                id = userObj.optInt("", 0),
                username =
                    userObj.optString("username").ifBlank { username },
            )
        val vip =
            json.optBoolean("vip", false) ||
                json.optBoolean("cmtOwned", false)
        val adminLogin = json.optBoolean("adminLogin", false)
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

    fun fetchAuthStatus(token: String): AuthStatus {
        val req =
            Request.Builder()
                .url("$baseUrl/api/auth/status.php")
                .get()
                .auth(token)
                .build()
        val json = requestJson(req)
        if (!json.optBoolean("", false)) {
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

    fun fetchComplaints(token: String): List<ComplaintItem> {
        val req =
            Request.Builder()
                .url("$baseUrl/api/complaints/index.php")
                .get()
                .auth(token)
                .build()
        val json = requestJson(req)
        if (!json.optBoolean("", false)) {
            throw RuntimeException(json.optString("msg"))
        }
        val arr = json.optJSONArray("list") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ComplaintItem(
                id = o.optInt(""),
                title = o.optString("title"),
                body = o.optString("body"),
                status = o.optString("status"),
                statusLabel = o.optString("statusLabel"),
                createdAt = o.optString("createdAt"),
            )
        }
    }

    fun fetchComplaintDetail(token: String, id: Int): ComplaintDetail {
        val req =
            Request.Builder()
                .url("$baseUrl/api/complaints/index.php?id=$id")
                .get()
                .auth(token)
                .build()
        val json = requestJson(req)
        if (!json.optBoolean("", false)) {
            throw RuntimeException(json.optString("msg"))
        }
        val o = json.getJSONObject("complaint")
        val list = json.optJSONArray("messages") ?: JSONArray()
        val messages =
            (0 until list.length()).map { i ->
                val m = list.getJSONObject(i)
                ComplaintMessage(
                    id = m.optInt(""),
                    role = m.optString("role"),
                    name = m.optString("name"),
                    body = m.optString("body"),
                    imageUrl = m.optString("imageUrl"),
                    createdAt = m.optString("createdAt"),
                )
            }
        return ComplaintDetail(
            id = o.optInt(""),
            title = o.optString("title"),
            status = o.optString("status"),
            statusLabel = o.optString("statusLabel"),
            messages = messages,
        )
    }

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
        if (!json.optBoolean("", false)) {
            throw RuntimeException(json.optString("msg"))
        }
        return json.optInt("")
    }

    fun replyComplaint(
        token: String,
        id: Int,
        body: String,
        imageBase64: String? = null,
    ) {
        val o = JSONObject().put("action", "reply").put("", id).put("body", body)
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
        if (!json.optBoolean("", false)) {
            throw RuntimeException(json.optString("msg"))
        }
    }

    fun checkCmtEntitlement(token: String): CmtEntitlement {
        val req =
            Request.Builder()
                .url("$baseUrl/api/app/cmt_entitlement.php")
                .get()
                .auth(token)
                .build()
        val json = requestJson(req)
        if (!json.optBoolean("", false)) {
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

    private fun Request.Builder.auth(token: String): Request.Builder =
        if (token.isNotBlank()) {
            header("Authorization", "Bearer $token")
        } else {
            this
        }

    private fun parseObj(bodyStr: String): JSONObject {
        if (bodyStr.isBlank()) throw RuntimeException("")
        return JSONObject(bodyStr)
    }

    /**
     * 执行请求并解析 JSON 响应：先规范化 [baseUrl]，修正重复的 `/api/api/` 路径；
     * 空响应、HTML 响应与网络异常统一转为 RuntimeException。
     */
    private fun requestJson(req: Request): JSONObject {
        var urlFallback = ""
        try {
            urlFallback = req.url.encodedPath
        } catch (_: Exception) {
        }
        return try {
            val normalized = AppPrefs.normalizeApiBase(baseUrl)
            if (normalized != baseUrl.trimEnd(*charArrayOf())) {
                baseUrl = normalized
            }
            val safeReq =
                if (req.url.toString().contains("/api/api/", ignoreCase = true)) {
                    val fixed =
                        req.url.toString().replace("/api/api/", "/api/")
                    req.newBuilder().url(fixed).build()
                } else {
                    req
                }
            client.newCall(safeReq).execute().use { resp ->
                val raw = resp.body?.string() ?: ""
                val ct = resp.header("Content-Type") ?: ""
                val urlDbg = safeReq.url.toString()
                if (raw.isBlank()) {
                    throw RuntimeException(
                        "" + resp.code + "" + urlDbg,
                    )
                }
                if (raw.trimStart().startsWith("<") ||
                    ct.contains("text/html", ignoreCase = true)
                ) {
                    throw RuntimeException(
                        "" + resp.code + "" + urlFallback + "",
                    )
                }
                val json =
                    try {
                        parseObj(raw)
                    } catch (e: Exception) {
                        throw RuntimeException(
                            "" + resp.code + "" + urlFallback + "\n" + e.message,
                        )
                    }
                if (!resp.isSuccessful && !json.has("")) {
                    throw RuntimeException(
                        "HTTP " + resp.code + "" + json.optString("msg", ""),
                    )
                }
                json
            }
        } catch (e: RuntimeException) {
            throw e
        } catch (e: java.net.UnknownHostException) {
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
            throw RuntimeException("" + e.message + "\n" + baseUrl)
        }
    }

    fun pingHealth(): String {
        val req =
            Request.Builder()
                .url("$baseUrl/api/health.php")
                .get()
                .build()
        val json = requestJson(req)
        if (!json.optBoolean("", false)) {
            throw RuntimeException(json.optString("msg", ""))
        }
        val api = json.optBoolean("", false)
        val teach = json.optBoolean("teach", false)
        if (!api || !teach) {
            throw RuntimeException("" + api + " teach=" + teach)
        }
        return ""
    }
}
