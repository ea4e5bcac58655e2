/*
 * Checks that buying a points pack credits the balance only after the server marks the order paid.
 * Confirming the purchase opens the payment page for the newest order while the balance stays 0.
 * Once the order is paid, the open screen must show 30 without being relaunched.
 */
package top.tormelor.kuaidui.ui

import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R

class PointsShopTest : AppTest() {

    @Test
    fun boughtPackIsCreditedOnceMarkedPaid() {
        login()
        val shop = launch(PointsShopActivity::class.java)
        val packs = shop.findViewById<LinearLayout>(R.id.packList)
        // Two packs are listed, and each row's children are the name, the price line and the buy
        // button.
        waitUntil("packages") { packs.childCount == 2 }
        assertEquals("当前点数：0", shop.text(R.id.balanceView))
        val row = packs.getChildAt(0) as ViewGroup
        assertEquals("30 点", (row.getChildAt(0) as TextView).text.toString())
        assertEquals("¥3.00 · 30 点", (row.getChildAt(1) as TextView).text.toString())

        row.getChildAt(2).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("pay page") { toast() == "请完成支付…" }
        val no = server.lastOrderNo("alice")
        // The opened URL must end with /pay/ followed by the new order number.
        assertTrue(nextStarted()!!.dataString!!.endsWith("/pay/$no"))
        assertEquals("当前点数：0", shop.text(R.id.balanceView))

        server.markPaid(no)
        // There is no relaunch here, so the running screen must pick up the payment by itself.
        waitUntil("credited") { shop.text(R.id.balanceView) == "当前点数：30" }
        assertEquals("支付成功，点数已到账", toast())
        // Crediting must not add extra rows to the pack list.
        assertEquals(2, packs.childCount)
        assertEquals(30, server.balance("alice"))
    }
}
