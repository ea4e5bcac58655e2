package top.tormelor.kuaidui.net

object ApiClient {

    // ── 数据类型 ──────────────────────────────────────────────────────────
    data class Announcement(
        val id: Int,
        val title: String,
        val content: String,
    )

    data class AppPublicConfig(
        val qqGroup: String,
        val qqGroupLabel: String,
        val supportUrl: String,
        val aftersaleTip: String,
    )

    data class CmtEntitlement(
        val owned: Boolean,
        val resourceId: Int,
        val buyUrl: String,
        val message: String,
    )

    data class AuthPendingItem(
        val id: Int,
        val deviceCode: String,
    )

    data class AuthStatus(
        val loggedIn: Boolean,
        val banned: Boolean,
        val banReason: String,
        val contactPlatform: String,
        val contactAuthor: String,
    )

    /**
     * history defaults to an empty list, so callers may build this without any version history.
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
     * Unchecked, with message "BAN：" plus the reason; loginPair defaults to null, so it can be
     * thrown without login data.
     */
    class AppBannedException(
        val reason: String,
        val contactPlatform: String,
        val contactAuthor: String,
        val loginPair: Pair<String, User>? = null,
    ) : RuntimeException("BAN：$reason")

}
