/*
 * Walks one paid order through after-sale: a too-short reason is refused, a proper one is filed,
 * the author rejects it on the server, and the user then asks for platform intervention. The tap
 * helper finds the row's button by its exact label. If a reason is given, it fills the dialog's
 * first edit field; it then confirms and drains the main looper.
 */
package top.tormelor.kuaidui.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.net.ApiClient

class MyOrdersTest : AppTest() {

    /**
     * Depth-first search that returns the first EditText under v, or null if there is none.
     */
    private fun editIn(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editIn(g.getChildAt(it)) } }

    /** Taps the order row's button [label], types [reason] into the dialog (if it has a field) and confirms. */
    private fun tap(list: LinearLayout, label: String, reason: String? = null) {
        // single() fails if no child, or more than one child, shows the label, so this also checks
        // the row's button set.
        val row = list.getChildAt(0) as ViewGroup
        (0 until row.childCount).map { row.getChildAt(it) }.single { (it as? TextView)?.text == label }.performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        if (reason != null) editIn(d.window!!.decorView)!!.setText(reason)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rowText(list: LinearLayout) = ((list.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString()

    @Test
    fun afterSaleApplyThenPlatformAfterAuthorRejects() {
        val token = login()
        server.grantEntitlement("alice")
        // The entitlement is refreshed first, so the orders screen opens for an entitled user.
        assertTrue(runBlocking { EntitlementGate.refresh(app) })
        val no = ApiClient.createOrder(token, 1).outTradeNo
        server.markPaid(no)

        var a = launch(MyOrdersActivity::class.java)
        var list = a.findViewById<LinearLayout>(R.id.orderList)
        waitUntil("orders") { list.childCount == 1 }
        assertEquals("共 1 笔订单 · 可申请售后", a.text(R.id.hintView))
        assertTrue(rowText(list).endsWith("PAID · ¥12.80 · $no"))

        tap(list, "申请售后", "坏了")
        // A two-character reason is refused with a toast, and the order is not changed.
        assertEquals("请写清楚理由", toast())
        tap(list, "申请售后", "第3章答案与原书不符")
        waitUntil("applied") { rowText(list).endsWith("售后：待作者处理") }
        assertEquals("已提交售后", toast())
        // After applying, the row keeps only its text child, so the apply button is gone.
        assertEquals(1, (list.getChildAt(0) as ViewGroup).childCount)

        // The author's rejection is made on the server; a fresh launch must load the rejected
        // state and offer platform intervention without a reason field.
        server.decideAfterSale(ApiClient.fetchAfterSales(token).single().id, false, "答案无误")
        a = launch(MyOrdersActivity::class.java)
        list = a.findViewById(R.id.orderList)
        waitUntil("rejected") { list.childCount == 1 && rowText(list).endsWith("售后：作者已拒绝") }
        tap(list, "申请平台介入")
        waitUntil("platform") { rowText(list).endsWith("售后：平台介入中") }
        assertEquals("已申请平台介入", toast())
    }
}
