/*
 * Builds a two-line text with the app's package name and the SHA-1 of its first signing
 * certificate. summary gets the certificates from signatures and hashes the first one with
 * sha1Hex. If there are none, or the lookup throws, the hash is shown as 未知.
 */
package top.tormelor.kuaidui.net

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/** 安装包身份：包名与签名证书 SHA1，供「我的」页核对 */
object PackageIdentity {

    fun summary(ctx: Context): String {
        val sha1 = try {
            signatures(ctx).firstOrNull()?.let { sha1Hex(it.toByteArray()) }
        } catch (_: Exception) {
            null
        }
        return "包名：${ctx.packageName}\n签名 SHA1：${sha1 ?: "未知"}"
    }

    @Suppress("DEPRECATION")
    private fun signatures(ctx: Context): List<Signature> {
        val pm = ctx.packageManager
        // From Android P (API 28) the certificates come from signingInfo, and older releases only
        // fill the deprecated signatures field, hence the suppression above.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners?.toList().orEmpty()
        } else {
            pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
                .signatures?.toList().orEmpty()
        }
    }

    /**
     * Each digest byte becomes two uppercase hex digits joined by colons, so bytes 0x0A, 0xFF give
     * 0A:FF.
     */
    private fun sha1Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString(":") { "%02X".format(it) }
}
