/*
 * Stores app settings in one private SharedPreferences file: the API base address, privacy
 * consent, a watch device code, a short-lived pending bind, and cached license and resource
 * entitlement results. The API address passes through normalizeApiBase on every read and write.
 * apiBase resets it to the build default when the stored force version is older than API_FORCE_VER
 * or the stored value looks local or malformed. applyApiBase and setApiBase push the result into
 * ApiClient. Writes use apply(), so in-process readers see new values at once while disk writes
 * happen later.
 */
package top.tormelor.kuaidui.net

import android.content.Context
import top.tormelor.kuaidui.BuildConfig

object AppPrefs {
    private const val PREF = ""
    private const val KEY_PRIVACY = "privacy_accepted_v3"
    private const val KEY_API = "api_base"

    /** 强制重置 API 地址的版本号；低于此版本时改回默认地址 */
    private const val KEY_API_FORCE_VER = "api_force_ver"
    /**
     * Raising this number makes every install with a lower stored version discard its saved
     * address once, on its next apiBase call.
     */
    private const val API_FORCE_VER = 8

    private const val KEY_LICENSE_EXPIRED = "license_expired"
    private const val KEY_LICENSE_MSG = "license_msg"
    private const val KEY_LICENSE_CONTACT = "license_contact"
    private const val KEY_LICENSE_CONTACT_LABEL = "license_contact_label"
    /** 手表设备码 */
    private const val KEY_DEVICE_CODE = "watch_device_code"

    /**
     * Returns an empty string when unset, and trims and upper-cases on read as well as on write.
     */
    fun watchDeviceCode(ctx: Context): String {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_DEVICE_CODE, "")
            ?.trim()
            ?.uppercase()
            .orEmpty()
    }

    fun setWatchDeviceCode(ctx: Context, code: String) {
        val c = code.trim().uppercase().replace(Regex(""), "")
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_DEVICE_CODE, c).apply()
    }

    fun clearWatchDeviceCode(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY_DEVICE_CODE).apply()
    }

    private const val KEY_PENDING_BIND = "pending_bind_code"
    private const val KEY_PENDING_BIND_ID = "pending_bind_id"
    private const val KEY_PENDING_BIND_AT = "pending_bind_at"

    /** 记录待完成的绑定，5 分钟内有效 */
    fun setPendingBind(ctx: Context, code: String, requestId: Int = 0) {
        // The timestamp taken here starts the 5-minute window checked by peekPendingBind.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_PENDING_BIND, code.trim())
            .putInt(KEY_PENDING_BIND_ID, requestId)
            .putLong(KEY_PENDING_BIND_AT, System.currentTimeMillis())
            .apply()
    }

    fun peekPendingBind(ctx: Context): Pair<String, Int>? {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val code = p.getString(KEY_PENDING_BIND, "").orEmpty().trim()
        val reqId = p.getInt(KEY_PENDING_BIND_ID, 0)
        val at = p.getLong(KEY_PENDING_BIND_AT, 0L)
        // Reading does not consume the entry, and codes shorter than 4 characters count as absent
        // without being cleared.
        if (code.length < 4) return null
        // A zero timestamp never expires. Example: an entry saved at t and read at t + 300001 ms
        // gives 300001 > 300000, so it is removed and null is returned.
        if (at > 0L && System.currentTimeMillis() - at > 5 * 60 * 1000L) {
            clearPendingBind(ctx)
            return null
        }
        return code to reqId
    }

    fun clearPendingBind(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .remove(KEY_PENDING_BIND)
            .remove(KEY_PENDING_BIND_ID)
            .remove(KEY_PENDING_BIND_AT)
            .apply()
    }

    /** 去掉 …/public/api、…/server/public 等后缀，规范到站点根 */
    fun normalizeApiBase(url: String): String {
        var u = url.trim().trimEnd(*charArrayOf())
        // 每去掉一个后缀就从头重新检查
        var stripped = true
        while (stripped) {
            stripped = false
            for (suffix in listOf("/kuaidui/server/public", "/server/public", "/public", "/api")) {
                if (u.endsWith(suffix, ignoreCase = true)) {
                    u = u.dropLast(suffix.length).trimEnd(*charArrayOf())
                    stripped = true
                    break
                }
            }
        }
        // A result with no scheme, such as "host/api" reduced to "host", is replaced by the
        // normalized build default.
        if (u.isBlank() || !u.contains("://")) return normalizeApiBase(BuildConfig.API_BASE)
        return u
    }

    /** 本机/非生产域：一律用正式 HTTPS，不信任安装包里的默认或手填 */
    private fun isStaleLocalApi(url: String): Boolean {
        // Plain substring test, so a match anywhere in the URL, path included, counts.
        val u = url.lowercase()
        return u.contains("10.0.2.2") ||
            u.contains("localhost") ||
            u.contains("old-api.example")
    }

    /** 原始地址带 /api、/server/public、/public/api 等后缀或规范化后为空时视为错误配置 */
    private fun isBrokenApiBase(url: String): Boolean {
        val n = normalizeApiBase(url).lowercase()
        val raw = url.trim().trimEnd(*charArrayOf()).lowercase()
        return raw.endsWith("/api") ||
            raw.contains("/server/public") ||
            raw.contains("/public/api") ||
            n.isBlank()
    }

    fun apiBase(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val forceVer = p.getInt(KEY_API_FORCE_VER, 0)
        val raw = p.getString(KEY_API, null)?.trim().orEmpty()
        val default = normalizeApiBase(BuildConfig.API_BASE)
        // The stored address is kept only once the force version is current and the value is blank
        // or neither local nor malformed. A blank value returns the default without a write.
        if (forceVer >= API_FORCE_VER && (raw.isBlank() || (!isStaleLocalApi(raw) && !isBrokenApiBase(raw)))) {
            return normalizeApiBase(if (raw.isBlank()) default else raw)
        }
        // Every other case, including a first launch with version 0, stores the default and the
        // current force version.
        p.edit().putString(KEY_API, default).putInt(KEY_API_FORCE_VER, API_FORCE_VER).apply()
        return default
    }

    fun setApiBase(ctx: Context, url: String) {
        // Stamping the current force version lets a hand-entered address survive apiBase unless it
        // looks local or malformed. ApiClient is updated at once as well.
        val u = normalizeApiBase(url)
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_API, u)
            .putInt(KEY_API_FORCE_VER, API_FORCE_VER)
            .apply()
        ApiClient.setBaseUrl(u)
    }

    fun applyApiBase(ctx: Context) {
        // Called from KuaiduiApp.onCreate and may rewrite the stored address as a side effect.
        ApiClient.setBaseUrl(apiBase(ctx))
    }

    fun isPrivacyAccepted(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_PRIVACY, false)

    fun acceptPrivacy(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_PRIVACY, true).apply()
    }

    // ── 授权过期缓存 ────────────────────────────────────────────────────────
    fun cacheLicense(ctx: Context, expired: Boolean, message: String, contactUrl: String, contactLabel: String) {
        // Getters below replace blank or missing texts with built-in defaults.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_LICENSE_EXPIRED, expired)
            .putString(KEY_LICENSE_MSG, message)
            .putString(KEY_LICENSE_CONTACT, contactUrl)
            .putString(KEY_LICENSE_CONTACT_LABEL, contactLabel)
            .apply()
    }

    fun isLicenseExpiredCached(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_LICENSE_EXPIRED, false)

    fun licenseMessage(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_LICENSE_MSG, null)
            ?.takeIf { it.isNotBlank() }
            ?: "该软件已过期，后台未及时续订现已停用，请及时联系该软件的作者登录后台续订，否则将无法使用！"

    fun licenseContactUrl(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_LICENSE_CONTACT, null)
            ?.takeIf { it.isNotBlank() }
            ?: "https://shop.example/author.php?id=56"

    fun licenseContactLabel(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_LICENSE_CONTACT_LABEL, null)
            ?.takeIf { it.isNotBlank() } ?: ""

    // ── CMT 资源 #11 授权缓存 ────────────────────────────────────────────────
    private const val KEY_CMT_OWNED = "cmt_res11_owned"
    private const val KEY_CMT_MSG = "cmt_res11_msg"
    private const val KEY_CMT_BUY = "cmt_res11_buy"
    private const val KEY_CMT_CHECKED = "cmt_res11_checked"

    fun cacheCmtEntitlement(ctx: Context, owned: Boolean, message: String, buyUrl: String) {
        // The checked flag lets callers tell "never checked" from "checked, not owned".
        // clearCmtEntitlement removes all four keys together.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_CMT_OWNED, owned)
            .putString(KEY_CMT_MSG, message)
            .putString(KEY_CMT_BUY, buyUrl)
            .putBoolean(KEY_CMT_CHECKED, true)
            .apply()
    }

    /** 清除 CMT 购买资格缓存 */
    fun clearCmtEntitlement(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .remove(KEY_CMT_OWNED)
            .remove(KEY_CMT_MSG)
            .remove(KEY_CMT_BUY)
            .remove(KEY_CMT_CHECKED)
            .apply()
    }

    fun isCmtEntitlementChecked(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_CMT_CHECKED, false)

    /**
     * Returns false both when unowned and when never checked, so pair it with
     * isCmtEntitlementChecked.
     */
    fun isCmtResourceOwned(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_CMT_OWNED, false)

    fun cmtEntitlementMessage(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_CMT_MSG, null)
            ?.takeIf { it.isNotBlank() }
            ?: "您的激活码可能在盗版平台或者官方未授权，请到shop.example重新下单才能使用在线功能（作者手动发放的也算）"

    fun cmtBuyUrl(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_CMT_BUY, null)
            ?.takeIf { it.isNotBlank() }
            ?: "https://shop.example/resource.php?id=11"
}
