/*
 * Drives the product detail screen through its buy button in two cases. The first is a paid
 * product whose order stays PENDING until the test marks it paid on the server. The second is a
 * free product, tried first while logged out and then after a login. Because detail() presses buy
 * as soon as the price has loaded, any login has to come before it.
 */
package top.tormelor.kuaidui.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R

class ProductDetailTest : AppTest() {

    private fun detail(id: Int, price: String): ProductDetailActivity {
        val a = launch(ProductDetailActivity::class.java,
            Intent(app, ProductDetailActivity::class.java).putExtra(ProductDetailActivity.EXTRA_ID, id))
        // Waiting for the price means the product has loaded before buy is pressed; id 1 shows
        // ¥12.80 and id 3 shows ¥0.00.
        waitUntil("detail") { a.text(R.id.priceView) == price }
        a.findViewById<View>(R.id.btnBuy).performClick()
        return a
    }

    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which)

    @Test
    fun paidOrderOpensPayUrlAndReportsPaidOnceMarked() {
        login("hank")
        detail(1, "¥12.80")
        dialogButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var pay: Intent? = null
        waitUntil("pay page") { pay = nextStarted(); pay != null }
        val no = server.lastOrderNo("hank")
        assertEquals(Intent.ACTION_VIEW, pay!!.action)
        assertEquals(server.baseUrl() + "/pay/" + no, pay!!.dataString)
        assertEquals("请完成支付…", toast())
        // The order is still PENDING after the pay page opens and moves on only once the test
        // calls markPaid, so the success toast is awaited with the larger bound of 20000.
        assertEquals("PENDING", server.orderStatus(no))
        server.markPaid(no)
        waitUntil("paid", 20000) { toast() == "支付成功" }
    }

    @Test
    fun loggedOutGetsLoginDialogAndFreeProductOpensAtOnce() {
        val out = detail(3, "¥0.00")
        dialogButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("去登录", text.toString()) }.performClick()
        // Idling the main looper runs what the 去登录 click queued, so that isFinishing reflects it.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(out.isFinishing)

        login("ivy")
        detail(3, "¥0.00")
        waitUntil("free") { toast() == "免费商品已开通" }
        // There is no markPaid here: the zero-price order is already PAID, and no pay page was
        // started.
        assertEquals("PAID", server.orderStatus(server.lastOrderNo("ivy")))
        assertNull(nextStarted())
    }
}
