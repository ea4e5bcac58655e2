package top.tormelor.kuaidui.net

class ApiClient {

    // Data holder types for teaching books, uploads, transfer counts, users, essays and version history.
    data class User(val id: Int, val username: String)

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
     * Carries the same fields as TeachBook plus isPrivate. The two classes share no supertype, so
     * turning one into the other means copying each field by hand.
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

    data class VersionHistoryItem(
        val versionCode: Int,
        val versionName: String,
        val changelog: String,
        val downloadUrl: String,
        val createdAt: String,
    )

    data class UserEssay(
        val id: Int,
        val title: String,
        val category: String,
    )

    data class TransferStats(
        val wordUploadCount: Int,
        val teachTransferCount: Int,
    )

    /**
     * Holds the uploaded book together with its cost, balance and hint, so all four travel as one
     * value.
     */
    data class TeachUploadResult(
        val book: UserTeachBook,
        val cost: Int,
        val balance: Int,
        val hint: String,
    )
}
