package top.tormelor.kuaidui.net

/**
 * Every field in these result types is non-null, so absent values must be replaced with defaults
 * before construction.
 */
class ApiClient {

    data class LoginResult(
        val token: String,
        val user: User,
        val vip: Boolean,
        val adminLogin: Boolean,
        val adminRole: String,
    )

    data class DeviceBindStatus(
        val bound: Boolean,
        val mine: Boolean,
        val boundAt: String,
    )

    data class LicenseInfo(
        val expired: Boolean,
        val message: String,
        val contactUrl: String,
        val contactLabel: String,
        val expiresAt: String,
    )

    data class ComplaintItem(
        val id: Int,
        val title: String,
        val body: String,
        val status: String,
        val statusLabel: String,
        val createdAt: String,
    )

    data class ComplaintMessage(
        val id: Int,
        val role: String,
        val name: String,
        val body: String,
        val imageUrl: String,
        val createdAt: String,
    )

    /**
     * Unlike ComplaintItem, the detail carries no body of its own; its text lives in the messages
     * list.
     */
    data class ComplaintDetail(
        val id: Int,
        val title: String,
        val status: String,
        val statusLabel: String,
        val messages: List<ComplaintMessage>,
    )

}
