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

    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * The object holds one OkHttpClient for all calls, so connections are pooled across requests.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Trailing slashes are trimmed because every endpoint path below starts with "/", so a base
     * ending in "/" would produce "//api/...".
     */
    private var baseUrl = "https://api.example".trimEnd('/')

    fun logTransfer(token: String, type: String, title: String, itemCount: Int, meta: String) {
        // A blank token returns silently and sends no request.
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
        try {
            // The response is closed without reading its status or body, and every exception is
            // swallowed, so callers never learn whether the log arrived.
            client.newCall(req).execute().close()
        } catch (_: Exception) {
            // 统计上报失败不影响主流程
        }
    }

    /** 暂存到 inbox，返回取件码；失败返回空串 */
    fun stageInbox(token: String, type: String, packJson: String): String {
        if (token.isBlank()) return ""
        // A pack that is not a JSON object is still sent, wrapped as {"raw": packJson}, instead of
        // failing before the request.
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
        return try {
            val obj = requestJson(req)
            // Any failure, whether ok is false, the call throws or parsing fails, gives "". A
            // success without pull_code also gives "", because optString defaults to an empty
            // string.
            if (!obj.optBoolean("ok", false)) "" else obj.optString("pull_code")
        } catch (_: Exception) {
            ""
        }
    }

    /** 推送到指定设备码的设备 */
    fun pushToDevice(token: String, deviceCode: String, type: String, packJson: String) {
        // The code is trimmed and uppercased before the length check, so " ab12 " becomes "AB12"
        // and passes. bindDevice and unbindDevice only trim.
        val code = deviceCode.trim().uppercase()
        if (token.isBlank() || code.length < 4) {
            throw RuntimeException("请先在「我的」填写手环设置里的 6 位设备码")
        }
        // Same wrapping as in stageInbox: text that is not a JSON object travels as {"raw":
        // packJson}.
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
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg", "推送到手环失败"))
        }
    }

    /** 将设备码绑定到当前用户 */
    fun bindDevice(token: String, deviceCode: String): org.json.JSONObject {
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
        return obj
    }

    /** 将设备码从当前用户解绑 */
    fun unbindDevice(token: String, deviceCode: String) {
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
        val code = deviceCode.trim()
        // URLEncoder uses form encoding, so a space inside the code becomes "+".
        val url = baseUrl + "/api/device/status.php" +
            "?code=" + URLEncoder.encode(code, "UTF-8")
        val builder = Request.Builder().url(url).get()
        // The token header is added only when the token is non-blank. Otherwise the status query
        // goes out anonymously.
        val req = if (token.isNotBlank()) auth(builder, token).build() else builder.build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg", "查询失败"))
        }
        return DeviceBindStatus(
            bound = obj.optBoolean("bound"),
            mine = obj.optBoolean("mine"),
            boundAt = obj.optString("bound_at")
        )
    }

    /** 提交「待授权」申请（无需 Token） */
    fun postAuthRequest(deviceCode: String) {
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
        val url = baseUrl + "/api/device/auth_pending.php" +
            "?since=" + sinceId
        val req = Request.Builder().url(url).get().build()
        val obj = requestJson(req)
        // A response without ok yields an empty list rather than an exception, unlike most calls
        // here.
        if (!obj.optBoolean("ok", false)) {
            return emptyList()
        }
        val arr = obj.optJSONArray("list") ?: return emptyList()
        val out = ArrayList<AuthPendingItem>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or whose trimmed device_code is shorter than 4
            // characters, are skipped. A missing id becomes 0.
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
        val json = org.json.JSONObject()
            .put("id", id)
            .put("device_code", deviceCode)
            .put("status", status)
            .toString()
        val req = Request.Builder()
            .url(baseUrl + "/api/device/auth_consume.php")
            .post(json.toRequestBody(jsonType))
            .build()
        // The response's ok flag is not checked here, so a rejected status update does not throw
        // from this method.
        requestJson(req)
    }

    /** 将 6 位激活码下发到设备 */
    fun deliverAuthCode(deviceCode: String, activationCode: String) {
        val code = deviceCode.trim()
        val ac = activationCode.trim()
        // After trimming, the activation code must be exactly 6 characters and the device code at
        // least 4.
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
     * Unlike most token methods, a blank token is not rejected before the request.
     */
    fun fetchTransferStats(token: String): TransferStats {
        val req = auth(
            Request.Builder().url(baseUrl + "/api/transfer/stats.php").get(),
            token
        ).build()
        // This call bypasses requestJson. use{} closes the response on every path, including the
        // throw below. A null body is parsed as "".
        client.newCall(req).execute().use { resp ->
            val obj = parseObj(resp.body?.string().orEmpty())
            if (!obj.optBoolean("ok", false)) {
                throw RuntimeException(obj.optString("msg", "统计失败"))
            }
            val nested = obj.optJSONObject("stats")
            // Counts may come nested under "stats" or at the top level. Missing counts become 0.
            val data = nested ?: obj
            return TransferStats(
                data.optInt("wordUploadCount"),
                data.optInt("teachTransferCount")
            )
        }
    }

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

    fun fetchProductDetail(id: Int): Product {
        val req = Request.Builder()
            .url(baseUrl + "/api/products/detail.php?id=$id")
            .get()
            .build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg"))
        }
        // getJSONObject throws if "product" is missing or not an object, whereas the fields inside
        // fall back to opt defaults.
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

    fun fetchAfterSales(token: String): List<AfterSaleItem> {
        val req = auth(
            Request.Builder().url(baseUrl + "/api/orders/aftersale.php").get(),
            token
        ).build()
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg"))
        }
        // A missing list is treated as empty.
        val arr = obj.optJSONArray("list") ?: JSONArray()
        val out = mutableListOf<AfterSaleItem>()
        for (i in 0 until arr.length()) {
            // getJSONObject throws if any element is not an object, which aborts the whole list.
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
        val obj = requestJson(req)
        if (!obj.optBoolean("ok", false)) {
            throw RuntimeException(obj.optString("msg", "授权检查失败"))
        }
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

}
