/*
 * Stores one JSON string per kind in a private SharedPreferences file under the key pack_ plus
 * kind. Each save therefore replaces the earlier pack of that kind, and load returns it.
 */
package top.tormelor.kuaidui.bt

import android.content.Context

/** 待手环拉取的资源包：每种类型（teach / words / essay …）只保留最后一次保存的包 */
object TransferOutbox {
    private const val PREF = "kuaidui_outbox"
    private const val KEY_PACK_PREFIX = "pack_"

    fun save(ctx: Context, kind: String, packJson: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_PACK_PREFIX + kind, packJson)
            .apply()
    }

    /** 该类型最后保存的资源包；从未保存时为 null */
    fun load(ctx: Context, kind: String): String? =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_PACK_PREFIX + kind, null)
}
