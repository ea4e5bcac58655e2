/*
 * Checks the purchased-item screen against the band client in three cases. An entitled buyer sees
 * the word and teaching-aid previews and can favourite an item to the band. A buyer without the
 * entitlement gets a denial and a disabled import. Import splits the pack into kd_pack messages,
 * or reports a disconnected band. Every test builds its user through buyer() and opens one of the
 * returned orders, and band traffic is read back through sent().
 */
package top.tormelor.kuaidui.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.xiaomi.xms.wearable.ApiClient as WearClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.bt.TransferOutbox
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.ui.PurchasedDetailActivity.Companion as P

class PurchasedDetailTest : AppTest() {
    private val band get() = WearClient.getInstance(app).band

    @Before
    fun resetBand() {
        // Clearing received and reconnecting before each test keeps sent() limited to that test's
        // messages, and every test starts with a connected band.
        band.received.clear()
        band.setConnected(true)
    }

    /** Signs in, buys [ids] on the stand-in (marked paid) and refreshes the entitlement as the app does. */
    private fun buyer(name: String, granted: Boolean, vararg ids: Int): List<ApiClient.Order> {
        val token = login(name)
        // Each product id gets its own order, paid at once, while granted separately decides the
        // entitlement, so a paid order alone can leave the user without it.
        ids.forEach { server.markPaid(ApiClient.createOrder(token, it).outTradeNo) }
        if (granted) server.grantEntitlement(name)
        // runBlocking waits for the refresh to finish, so screens opened afterwards see its
        // result.
        runBlocking { EntitlementGate.refresh(app) }
        return ApiClient.fetchMyOrders(token)
    }

    /** Opens an order as HomeFragment's paid list does. */
    private fun open(o: ApiClient.Order) = launch(PurchasedDetailActivity::class.java,
        Intent(app, PurchasedDetailActivity::class.java).putExtra(P.EXTRA_ID, o.id).putExtra(P.EXTRA_NAME, o.productName)
            .putExtra(P.EXTRA_TYPE, o.productType).putExtra(P.EXTRA_AMOUNT, o.amount).putExtra(P.EXTRA_ISBN, o.isbn ?: ""))

    private fun sent(cmd: String) = band.received.map { JSONObject(it) }.filter { it.optString("cmd") == cmd }

    @Test
    fun entitledBuyerSeesPreviewsAndTogglesFavourite() {
        // The destructuring expects the orders back in purchase order, so product 1 becomes teach
        // and product 2 becomes words.
        val (teach, words) = buyer("jack", true, 1, 2)
        val w = open(words)
        waitUntil("words") { w.text(R.id.bodyView).startsWith("共 8 个单词") }
        assertTrue(w.text(R.id.bodyView).contains("1. apple  n. 苹果"))
        val t = open(teach)
        waitUntil("teach") { t.text(R.id.bodyView).startsWith("书名：七年级数学（上）同步练习") }
        assertTrue(t.text(R.id.bodyView).contains("共 36 页/题"))

        val fav = t.findViewById<Button>(R.id.btnFavorite)
        fav.performClick()
        waitUntil("favourite on band") { sent("kd_fav_add").isNotEmpty() }
        assertEquals(teach.isbn, sent("kd_fav_add").single().getString("isbn"))
        assertEquals("已收藏（再点取消）", fav.text.toString())
        // The removal is asserted without a wait, so the relabel and the kd_fav_remove message
        // must both happen within the click; single() also shows one message per click.
        fav.performClick()
        assertEquals("收藏到手机与手环", fav.text.toString())
        assertEquals(teach.isbn, sent("kd_fav_remove").single().getString("isbn"))
    }

    @Test
    fun unentitledUserGetsDeniedDialogAndNoPreview() {
        // kate has paid for product 1 but was never granted the entitlement, so the denial comes
        // from the entitlement rather than from a missing purchase.
        val t = open(buyer("kate", false, 1).single())
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("去官方下单", d.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals(AppPrefs.cmtEntitlementMessage(app), t.text(R.id.bodyView))
        assertFalse(t.findViewById<View>(R.id.btnImport).isEnabled)
    }

    @Test
    fun importSendsThePackInChunksAndNoBandShowsTheFailure() {
        val t = open(buyer("leo", true, 1).single())
        AppPrefs.setWatchDeviceCode(app, "123456")
        val btn = t.findViewById<View>(R.id.btnImport)
        // The import button stays disabled until the preview has loaded.
        waitUntil("preview") { btn.isEnabled }
        btn.performClick()
        waitUntil("delivered") { t.text(R.id.importTipView).startsWith("已通过手机互联直传到手环") }
        // Sorting by index makes the join follow chunk order, whatever order the band received the
        // chunks in. Each chunk carries the total count and the device code, and the joined data
        // must equal the pack saved in TransferOutbox under teach.
        val chunks = sent("kd_pack").sortedBy { it.getInt("index") }
        assertTrue(chunks.size > 1)
        assertTrue(chunks.all { it.getInt("count") == chunks.size && it.getString("device_code") == "123456" })
        assertEquals(TransferOutbox.load(app, "teach"), chunks.joinToString("") { it.getString("data") })

        band.setConnected(false)
        btn.performClick()
        waitUntil("failure") { t.text(R.id.importTipView).startsWith("互联未确认：手环未连接") }
    }
}
