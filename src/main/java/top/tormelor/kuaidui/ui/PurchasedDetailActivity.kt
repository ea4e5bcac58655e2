/*
 * Shows a purchased resource pack on the phone and pushes it to the band over the phone
 * interconnect. onCreate reads the order's name, type, ISBN and amount from the intent. If the
 * entitlement gate passes, loadPreview fetches the pack JSON and preview text with the session
 * token. It stores the JSON in packJson, which enables the import button. doImport refuses to run
 * until packJson is loaded, while doFavorite pushes the pack alongside the favorite only when it
 * is present; both stamp an ISBN and book name into the pack with ensurePackIsbn before sending it
 * through InterconnectHub.
 */
package top.tormelor.kuaidui.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import org.json.JSONObject
import top.tormelor.kuaidui.bt.BandBleManager
import top.tormelor.kuaidui.bt.BleHub
import top.tormelor.kuaidui.bt.InterconnectHub
import top.tormelor.kuaidui.bt.TransferOutbox
import top.tormelor.kuaidui.databinding.ActivityPurchasedDetailBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.FavoriteStore
import top.tormelor.kuaidui.net.SessionStore

/**
 * 已购内容：手机端预览资源包，并经手机互联导入手环。
 */
class PurchasedDetailActivity : AppCompatActivity() {
    /**
     * Intent extra keys: the id and amount are read again by loadPreview and doFavorite, not
     * cached in fields.
     */
    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_NAME = "name"
        const val EXTRA_TYPE = "type"
        const val EXTRA_AMOUNT = "amount"
        const val EXTRA_ISBN = "isbn"
    }

    private lateinit var binding: ActivityPurchasedDetailBinding
    /**
     * Stays empty until loadPreview succeeds; doImport later replaces it with the ISBN-stamped
     * version, so later favorites push that version.
     */
    private var packJson: String = ""
    /**
     * Any value other than "words" is handled as the teach kind for labels, favorites and transfer
     * kind.
     */
    private var productType: String = "teach"
    private var productName: String = ""
    private var isbn: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPurchasedDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        productName = intent.getStringExtra(EXTRA_NAME) ?: ""
        productType = intent.getStringExtra(EXTRA_TYPE) ?: "teach"
        isbn = intent.getStringExtra(EXTRA_ISBN) ?: ""
        val amount = intent.getDoubleExtra(EXTRA_AMOUNT, 0.0)

        binding.titleView.text = productName.ifBlank { "已购内容" }
        // For example, type teach, no ISBN and amount 12.5 render as "teach · - · ¥12.50".
        binding.metaView.text = "$productType · ${isbn.ifBlank { "-" }} · ¥${String.format("%.2f", amount)}"
        binding.bodyView.text = "加载中…"
        // Kept disabled until loadPreview fills packJson, so import cannot start before content
        // exists.
        binding.btnImport.isEnabled = false
        binding.btnImport.text =
            if (productType == "words") "导入到单词区" else "导入到教辅区"

        binding.btnBack.setOnClickListener { finish() }
        binding.btnImport.setOnClickListener { doImport() }
        binding.btnFavorite.setOnClickListener { doFavorite() }
        // Set before the entitlement check, so the label reflects stored favorite state even when
        // the preview is blocked.
        refreshFavBtn()

        // When the gate returns false the preview is never requested, so packJson stays empty and
        // import stays disabled.
        if (!EntitlementGate.ensureOrPrompt(this)) {
            binding.bodyView.text = AppPrefs.cmtEntitlementMessage(this)
            return
        }
        loadPreview()
    }

    private fun refreshFavBtn() {
        // Looks up the favorite with the raw intent ISBN and product type.
        val f = FavoriteStore.isFavorite(this, isbn, productType)
        binding.btnFavorite.text = if (f) "已收藏（再点取消）" else "收藏到手机与手环"
    }

    private fun doFavorite() {
        if (!EntitlementGate.ensureOrPrompt(this)) return
        if (isbn.isBlank() && productName.isBlank()) {
            Toast.makeText(this, "缺少书目信息，无法收藏", Toast.LENGTH_SHORT).show()
            return
        }
        // With no ISBN, a key is derived from the name: the absolute hashCode, left-padded with
        // zeros to 12 digits, prefixed with 9; hash 12345 gives 9000000012345.
        val isbnEff = isbn.ifBlank {
            "9" + (kotlin.math.abs(productName.hashCode()).toString().padStart(12, '0')).take(12)
        }
        // The product type is collapsed to the category "words"/"book" and the kind
        // "words"/"teach"; the order id defaults to 0 when the extra is absent.
        val item = FavoriteStore.Item(
            if (productType == "words") "words" else "book",
            isbnEff,
            productName.ifBlank { "已购内容" },
            if (productType == "words") "words" else "teach",
            intent.getIntExtra(EXTRA_ID, 0),
        )
        // Returns the new state, so false means the item was just removed.
        val nowOn = FavoriteStore.toggle(this, item)
        refreshFavBtn()
        if (!nowOn) {
            // The hub is started before every notify; the removal goes out as cmd kd_fav_remove
            // with no callback.
            InterconnectHub.start(this)
            InterconnectHub.notifyWatchFavorite(item.toJson().put("cmd", "kd_fav_remove"), null)
            Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "已收藏，正在同步到手环…", Toast.LENGTH_SHORT).show()
        if (packJson.isNotBlank()) {
            // 已加载资源包时，顺带经互联把资源包推送到手环
            lifecycleScope.launch {
                val ctx = this@PurchasedDetailActivity
                try {
                    // A device code shorter than 4 characters skips the pack push, but the
                    // favorite notice below is still sent.
                    val deviceCode = AppPrefs.watchDeviceCode(ctx)
                    val pack = ensurePackIsbn(packJson, isbnEff, productName)
                    InterconnectHub.start(ctx)
                    if (deviceCode.length >= 4) {
                        val kind = if (productType == "words") "words" else "teach"
                        TransferOutbox.save(ctx, kind, pack)
                        InterconnectHub.notifyWatchPull(deviceCode, pack, kind, null)
                    }
                    val fav = item.toJson().put("cmd", "kd_fav_add")
                        .put("bookName", productName.ifBlank { "已购内容" })
                    InterconnectHub.notifyWatchFavorite(fav, null)
                    binding.importTipView.text = "已收藏，并经手机互联尝试同步到手环"
                } catch (e: Exception) {
                    Toast.makeText(ctx, "已收藏到手机；同步手环失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // No pack loaded yet, so only the favorite record is sent to the band.
            InterconnectHub.start(this)
            InterconnectHub.notifyWatchFavorite(item.toJson().put("cmd", "kd_fav_add"), null)
        }
    }

    private fun loadPreview() {
        val oid = intent.getIntExtra(EXTRA_ID, 0)
        val amount = intent.getDoubleExtra(EXTRA_AMOUNT, 0.0)
        // A minimal paid order rebuilt from intent extras, used only to request the preview; a
        // blank ISBN is passed as null.
        val order = ApiClient.Order(
            oid,
            "",
            amount,
            "PAID",
            0,
            productName,
            isbn.ifBlank { null },
            productType,
        )
        lifecycleScope.launch {
            try {
                val t = SessionStore.token(this@PurchasedDetailActivity)
                // Without a token the fetch is skipped, so packJson stays empty and import stays
                // disabled.
                if (t.isBlank()) {
                    binding.bodyView.text =
                        "请先登录后再查看资源包内容（标题信息仍可浏览）。"
                    return@launch
                }
                // The network call runs on the IO dispatcher and returns the pack JSON paired with
                // the display text.
                val (json, body) = withContext(Dispatchers.IO) {
                    ApiClient.fetchPurchasedPreview(order, t)
                }
                packJson = json
                binding.bodyView.text = body
                binding.btnImport.isEnabled = true
            } catch (e: Exception) {
                val msg = e.message ?: ""
                binding.bodyView.text = when {
                    // An error whose message carries the not-logged-in marker gets a re-login
                    // hint; any other error shows its message as is.
                    msg.contains("未登录") ->
                        "登录已失效，请到「我的」重新登录后再打开本页。\n（浏览标题无需重新下单）"
                    else -> "加载失败：$msg"
                }
            }
        }
    }

    private fun doImport() {
        if (!EntitlementGate.ensureOrPrompt(this)) return
        if (packJson.isBlank()) {
            Toast.makeText(this, "内容未加载完成", Toast.LENGTH_SHORT).show()
            return
        }
        val ctx = this
        val deviceCode = AppPrefs.watchDeviceCode(ctx)
        // Import needs the pack, a device code of at least 4 characters and a login token before
        // the button is locked.
        if (deviceCode.length < 4) {
            Toast.makeText(
                ctx,
                "请先在「我的」填写手环「设置→设备激活」里的 6 位设备码",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val token = SessionStore.token(ctx)
        if (token.isBlank()) {
            Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        binding.btnImport.isEnabled = false
        binding.btnImport.text = "导入中…"
        binding.importTipView.text = "正在经手机互联直传到手环…"
        lifecycleScope.launch {
            try {
                // The unstamped pack is saved under the raw productType before any transfer is
                // attempted.
                TransferOutbox.save(ctx, productType, packJson)
                val ensuredPack = ensurePackIsbn(packJson, isbn, productName)
                packJson = ensuredPack
                val kind = if (productType == "words") "words" else "teach"
                InterconnectHub.start(ctx)
                // The 1800-character threshold only changes the tip text shown during transfer.
                binding.importTipView.text = if (ensuredPack.length > 1800) {
                    "大包分片直传中（请保持手机前台）…"
                } else {
                    "互联直传中…"
                }
                // Waits up to 90 s for the hub callback. On timeout withTimeoutOrNull yields null
                // and the fallback pair (false, timeout message) is used. The isActive check keeps
                // a late or repeated callback from resuming twice.
                val (ok, ackMsg) = withTimeoutOrNull(90_000L) {
                    suspendCancellableCoroutine { cont ->
                        InterconnectHub.notifyWatchPull(deviceCode, ensuredPack, kind) { delivered, m ->
                            if (!cont.isActive) return@notifyWatchPull
                            cont.resume(delivered to m)
                        }
                        cont.invokeOnCancellation { }
                    }
                } ?: (false to "互联超时，请确认运动健康已连手环且手机 App 在前台")
                withContext(Dispatchers.IO) {
                    // Item count for the log: length of words for the words kind; for teach, the
                    // number of questions, or 1 if there is only rawText, else 0. Parse errors
                    // count as 0, and logging errors are swallowed so they never change the
                    // reported result.
                    val count = runCatching {
                        val o = JSONObject(ensuredPack)
                        when (kind) {
                            "words" -> o.optJSONArray("words")?.length() ?: 0
                            else -> {
                                val n = o.optJSONArray("questions")?.length() ?: 0
                                if (n > 0) n else if (o.optString("rawText").isNotBlank()) 1 else 0
                            }
                        }
                    }.getOrDefault(0)
                    runCatching {
                        ApiClient.logTransfer(token, kind, productName, count, isbn)
                    }
                }
                val where = if (productType == "words") "单词区" else "教辅区"
                // ok comes from the band's acknowledgement; on failure the ack message or the
                // timeout text is shown.
                val doneMsg = if (ok) {
                    "已通过手机互联直传到手环。请打开手环「导入/卸载」查看$where。"
                } else {
                    "互联未确认：$ackMsg。请手机 App 保持前台、运动健康已连手环后重试（全程不需手环联网）。"
                }
                binding.importTipView.text = doneMsg
                Toast.makeText(ctx, doneMsg, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                binding.importTipView.text = "导入失败：${e.message ?: "请稍后重试"}"
                Toast.makeText(ctx, e.message ?: "导入失败", Toast.LENGTH_LONG).show()
            } finally {
                // Runs after success, failure or timeout, so the button is always re-enabled with
                // its kind-specific label.
                binding.btnImport.isEnabled = true
                binding.btnImport.text =
                    if (productType == "words") "导入到单词区" else "导入到教辅区"
            }
        }
    }

    private fun ensurePackIsbn(raw: String, orderIsbn: String, name: String): String {
        return try {
            val o = JSONObject(raw)
            // Only digits and X/x are kept, and only to test for blankness; a non-blank original
            // such as "978-7-111" is left in the pack unchanged.
            val cur = o.optString("isbn").replace(Regex("[^0-9Xx]"), "")
            if (cur.isBlank()) {
                val fromOrder = orderIsbn.replace(Regex("[^0-9Xx]"), "")
                val gen = kotlin.math.abs(name.hashCode()).toString().padStart(12, '0').take(12)
                // Falls back to the cleaned order ISBN, then to the same hash-derived "9" plus 12
                // digits used by doFavorite, so both paths agree for the same name.
                o.put("isbn", fromOrder.ifBlank { "9$gen" })
            }
            // bookName is filled only when missing and a name exists; text that is not valid JSON
            // is returned untouched.
            if (o.optString("bookName").isBlank() && name.isNotBlank()) {
                o.put("bookName", name)
            }
            o.toString()
        } catch (_: Exception) {
            raw
        }
    }

    /**
     * Registers a BleHub listener, starts the words or teach transfer, and suspends until
     * onTransferDone resumes with its ok flag. The listener removes itself on completion, and also
     * on cancellation. Progress updates rewrite the import button as "sent/total" on the UI
     * thread.
     */
    private suspend fun awaitBleTransfer(
        ble: BandBleManager,
        type: String,
        json: String
    ): Boolean = suspendCancellableCoroutine { cont ->
        val listener = object : BandBleManager.Listener {
            override fun onScanDevice(name: String, address: String) {}
            override fun onConnectionChanged(connected: Boolean, detail: String) {}
            override fun onTransferProgress(sent: Int, total: Int) {
                runOnUiThread { binding.btnImport.text = "传输中 $sent/$total" }
            }

            override fun onTransferDone(ok: Boolean, message: String) {
                BleHub.removeListener(this)
                if (cont.isActive) cont.resume(ok)
            }
        }
        BleHub.addListener(listener)
        if (type == "words") ble.transferWordPack(json) else ble.transferTeachPack(json)
        cont.invokeOnCancellation { BleHub.removeListener(listener) }
    }
}
