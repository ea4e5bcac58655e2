/*
 * Keeps the login token and username, a force-update block flag and one shown flag per
 * announcement in a single private SharedPreferences file. Every read and write opens that file
 * again. Writes use apply, so readers in the same process see the new value at once while the disk
 * write happens in the background.
 */
package top.tormelor.kuaidui.net

import android.content.Context

/** 登录会话、强制更新标记与已展示公告 */
object SessionStore {
    private const val PREF = "kuaidui_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USERNAME = "username"
    private const val KEY_FORCE_UPDATE = "force_update_blocked"
    /**
     * One boolean key per announcement id, so id 7 is stored under announcement_shown_7.
     */
    private const val KEY_ANN_PREFIX = "announcement_shown_"

    fun token(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_TOKEN, "").orEmpty()

    /**
     * A missing or blank token counts as logged out.
     */
    fun isLoggedIn(ctx: Context): Boolean = token(ctx).isNotBlank()

    fun username(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_USERNAME, "").orEmpty()

    fun saveLogin(ctx: Context, token: String, user: ApiClient.User) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USERNAME, user.username)
            .apply()
    }

    /**
     * Removes only the login keys, so the force-update flag and the announcement flags survive a
     * logout.
     */
    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USERNAME)
            .apply()
    }

    fun setForceUpdateBlocked(ctx: Context, blocked: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_FORCE_UPDATE, blocked).apply()
    }

    fun isForceUpdateBlocked(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_FORCE_UPDATE, false)

    fun wasAnnouncementShown(ctx: Context, id: Int): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_ANN_PREFIX + id, false)

    fun markAnnouncementShown(ctx: Context, id: Int) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_ANN_PREFIX + id, true).apply()
    }
}
