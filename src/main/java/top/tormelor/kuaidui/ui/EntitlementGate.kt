/*
 * Decides whether online features may go ahead. It reads a cached entitlement flag and, when
 * needed, checks again with the server through ApiClient using the SessionStore token. refresh
 * writes the server's answer into AppPrefs, and isOwned, ensureOrPrompt and refreshAndPrompt read
 * that cache. showDenied reads the cached message and buy URL, falling back to the constants.
 * Non-suspending callers use ensureOrPrompt, which only looks at the cache; coroutine callers use
 * refreshAndPrompt, which posts its dialogs to the UI thread.
 */
package top.tormelor.kuaidui.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.SessionStore

/**
 * 授权门禁：在线功能依赖 cmt_resource 授权。
 *
 * 未授权时：统一弹红色醒目提示窗 + 跳转连接。
 */
object EntitlementGate {

    const val BUY_URL = "https://shop.example/resource.php?id=11"
    const val PLATFORM_URL = "https://platform.example"
    const val DENY_MSG = "您的激活码可能在盗版平台或者官方未授权，请到shop.example重新下单才能使用在线功能（作者手动发放的也算）"

    /**
     * Parsed once when the object is first used; the title, body, text view and positive button
     * all share this color.
     */
    private val WARN_RED = Color.parseColor("#FF1A1A")

    /** 联网重新校验授权，并缓存结果 */
    suspend fun refresh(ctx: Context): Boolean {
        val token = SessionStore.token(ctx)
        // A blank token wipes the cached entitlement, so later isOwned or ensureOrPrompt calls
        // cannot pass on an owned flag left by an earlier session.
        if (token.isBlank()) { AppPrefs.clearCmtEntitlement(ctx); return false }
        // In the fallback, if a check once succeeded but reported not owned, the cached false is
        // returned and the stored message is left as it is.
        return try {
            // Runs the network call on the IO dispatcher, so callers may invoke refresh from the
            // main thread; the result is cached before owned is returned.
            val e = withContext(Dispatchers.IO) { ApiClient.checkCmtEntitlement(token) }
            AppPrefs.cacheCmtEntitlement(ctx, e.owned, e.message, e.buyUrl)
            e.owned
        } catch (ex: Exception) {
            // 联网失败：沿用上次在线校验结果；从未校验过则记为未授权
            if (AppPrefs.isCmtEntitlementChecked(ctx) && AppPrefs.isCmtResourceOwned(ctx)) true
            else { if (!AppPrefs.isCmtEntitlementChecked(ctx)) AppPrefs.cacheCmtEntitlement(ctx, false, DENY_MSG, BUY_URL); AppPrefs.isCmtResourceOwned(ctx) }
        }
    }

    /** 本地已授权（已登录且缓存为 owned） */
    fun isOwned(ctx: Context): Boolean = SessionStore.isLoggedIn(ctx) && AppPrefs.isCmtResourceOwned(ctx)

    /** 即时判定 + 无权限时弹提示，返回是否可继续（用于本地已缓存 owned 状态） */
    fun ensureOrPrompt(activity: FragmentActivity): Boolean {
        // Login is checked first, so a logged-out user gets the login dialog even when the owned
        // flag is still cached as true.
        if (!SessionStore.isLoggedIn(activity)) { showLoginNeeded(activity); return false }
        if (!AppPrefs.isCmtResourceOwned(activity)) { showDenied(activity); return false }
        return true
    }

    /**
     * 先联网刷新再判定。
     * 已登录且缓存为 owned：直接放行，并刷新缓存（刷新失败忽略）；
     * 否则按刷新结果判定，未授权时弹提示。
     * 返回是否可继续。
     */
    suspend fun refreshAndPrompt(activity: FragmentActivity): Boolean {
        // This suspend function may resume off the main thread, so dialogs go through
        // runOnUiThread, and they are skipped once the activity is finishing.
        if (!SessionStore.isLoggedIn(activity)) {
            // 未登录：提示登录
            if (!activity.isFinishing) activity.runOnUiThread { showLoginNeeded(activity) }
            return false
        }
        // Returns true whatever the refresh finds. If the server now says not owned, the cache is
        // updated, and the next call goes through the re-check path and shows the prompt.
        if (AppPrefs.isCmtResourceOwned(activity)) {
            // 已缓存 owned：直接放行，顺带同步最新结果
            try { refresh(activity) } catch (_: Exception) {}
            return true
        }
        // On a network failure this is the cached owned flag, which is false on this path, so the
        // denial dialog follows.
        val ok = refresh(activity)   // 联网重校验
        if (!ok && !activity.isFinishing) activity.runOnUiThread { showDenied(activity) }
        return ok
    }

    /**
     * 拦截弹窗：红色加粗警告文字 + 可点击(购买/平台)按钮。
     */
    fun showDenied(activity: FragmentActivity) {
        // A non-blank message or URL cached from the server takes priority over the built-in
        // constants.
        val msg = AppPrefs.cmtEntitlementMessage(activity).ifBlank { DENY_MSG }
        val buyUrl = AppPrefs.cmtBuyUrl(activity).ifBlank { BUY_URL }

        // Each span covers 0 until length, so the whole string is styled.
        val title = SpannableString("⚠ 未授权 / 疑似盗版激活码").apply {
            setSpan(ForegroundColorSpan(WARN_RED), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(RelativeSizeSpan(1.05f), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val body = SpannableString(msg).apply {
            setSpan(ForegroundColorSpan(WARN_RED), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val tv = TextView(activity).apply {
            text = body
            textSize = 15f
            setTextColor(WARN_RED)
            setPadding(48, 24, 48, 8)
            setLineSpacing(6f, 1.1f)
        }
        // The button lookup below works only after show(), because the dialog builds its buttons
        // when it is shown.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(tv)
            .setPositiveButton("去官方下单") { _, _ -> openUrl(activity, buyUrl) }
            .setNeutralButton("联系平台") { _, _ -> openUrl(activity, PLATFORM_URL) }
            .setNegativeButton("关闭", null)
            .show()
        // 按钮/说明统一红色
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(WARN_RED)
        dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(WARN_RED)
    }

    /**
     * Shown whenever there is no login, before any entitlement check runs.
     */
    private fun showLoginNeeded(activity: FragmentActivity) {
        AlertDialog.Builder(activity)
            .setTitle("需要登录")
            .setMessage("请先登录 CMT 社区账号后再使用在线功能与扫描手环。")
            .setPositiveButton("知道了", null)
            .setNeutralButton("联系平台") { _, _ -> openUrl(activity, PLATFORM_URL) }
            .show()
    }

    fun openPlatform(activity: FragmentActivity) = openUrl(activity, PLATFORM_URL)

    private fun openUrl(activity: FragmentActivity, url: String) {
        // If starting the view intent throws, for example because nothing can handle the URL, the
        // error is ignored and the tap does nothing.
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }
}
