/*
 * Shows the signed-in user's orders together with any after-sale record for each one, and lets the
 * user open an after-sale request or escalate a rejected one to the platform. onCreate inflates
 * the layout and calls load. load checks the entitlement gate and the session token, then runs on
 * lifecycleScope: it fetches the tip text, the orders and the after-sales off the main thread and
 * rebuilds the list rows. applyAfterSale and requestPlatform each show a confirmation dialog,
 * submit on the IO dispatcher, and call load again on success so each row shows its new state.
 */
package top.tormelor.kuaidui.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.databinding.ActivityMyOrdersBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.SessionStore

class MyOrdersActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before load runs, and every other method reads it only after that.
     */
    private lateinit var binding: ActivityMyOrdersBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyOrdersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        load()
    }

    fun load() {
        // When the gate returns false, only the entitlement message is shown and no network
        // request is made.
        if (!EntitlementGate.ensureOrPrompt(this)) {
            binding.hintView.text = AppPrefs.cmtEntitlementMessage(this)
            return
        }
        val token = SessionStore.token(this)
        // A blank token stops here, before any request that would need it.
        if (token.isBlank()) { binding.hintView.text = "请先登录"; return }
        lifecycleScope.launch {
            try {
                // Starts from the built-in notice and replaces it with the server's aftersaleTip;
                // any exception keeps the built-in text, so a config failure never blocks the
                // list.
                val tipText = withContext(Dispatchers.IO) {
                    var t = "该售后申请逻辑与 Ns CMT 社区一致。自身原因不支持退款；恶意退款被作者向平台举报后，可能遭到封禁账号等处理。"
                    try {
                        t = ApiClient.fetchAppConfig().aftersaleTip
                    } catch (_: Exception) {
                    }
                    t
                }
                // Not guarded on its own: a failure here jumps to the outer catch, which puts the
                // exception message in the hint and leaves the previous rows in place.
                val orders = withContext(Dispatchers.IO) { ApiClient.fetchMyOrders(token, "") }
                // A failure here becomes an empty list, so every PAID order would then show the
                // apply button.
                val afterSales = withContext(Dispatchers.IO) {
                    try {
                        ApiClient.fetchAfterSales(token)
                    } catch (_: Exception) {
                        emptyList()
                    }
                }
                // Clears old rows first so repeated load calls after a submit do not stack
                // duplicates.
                binding.orderList.removeAllViews()
                binding.hintView.text = "共 ${orders.size} 笔订单 · 可申请售后"
                for (o in orders) {
                    val row = LinearLayout(this@MyOrdersActivity)
                    row.orientation = LinearLayout.VERTICAL
                    row.setPadding(0, 12, 0, 12)
                    // Matched by orderId; if several records share an order, only the first is
                    // used.
                    val afterSale = afterSales.firstOrNull { it.orderId == o.id }
                    row.addView(TextView(this@MyOrdersActivity).apply {
                        // Amount is shown with two decimals, so 12.5 becomes "12.50", using the
                        // device's default locale.
                        text = "${o.productName}\n${o.status} · ¥${String.format("%.2f", o.amount)} · ${o.outTradeNo}" +
                            if (afterSale != null) "\n售后：${afterSale.statusLabel}" else ""
                        setTextColor(getColor(R.color.text))
                        textSize = 13f
                    })
                    // The status check ignores case, so "paid" also counts. The button is offered
                    // only while the order has no after-sale record.
                    if (o.status.equals("PAID", true) && afterSale == null) {
                        row.addView(Button(this@MyOrdersActivity).apply {
                            text = "申请售后"
                            setOnClickListener { applyAfterSale(o.id, tipText) }
                        })
                    }
                    // Escalation is offered only for the exact lowercase status "author_rejected".
                    if (afterSale?.status == "author_rejected") {
                        row.addView(Button(this@MyOrdersActivity).apply {
                            text = "申请平台介入"
                            setOnClickListener { requestPlatform(afterSale.id) }
                        })
                    }
                    binding.orderList.addView(row)
                }
            } catch (e: Exception) { binding.hintView.text = e.message }
        }
    }

    private fun applyAfterSale(orderId: Int, tipText: String) {
        val input = EditText(this).apply { hint = "请写清楚售后理由"; minLines = 3 }
        AlertDialog.Builder(this)
            .setTitle("申请售后")
            .setMessage(tipText)
            .setView(input)
            .setPositiveButton("提交") { _, _ ->
                val reason = input.text?.toString()?.trim().orEmpty()
                // The reason is trimmed first, so "ok" or four spaces fail; the dialog still
                // closes, and the user must reopen it.
                if (reason.length < 4) {
                    Toast.makeText(this, "请写清楚理由", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The token is read again at submit time, not taken from load.
                val token = SessionStore.token(this)
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) { ApiClient.applyAfterSale(token, orderId, reason) }
                        Toast.makeText(this@MyOrdersActivity, "已提交售后", Toast.LENGTH_LONG).show()
                        // Reloading runs the gate and token checks again and rebuilds the rows, so
                        // the apply button disappears.
                        load()
                    } catch (e: Exception) {
                        Toast.makeText(this@MyOrdersActivity, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Asks for confirmation, then asks the server to escalate the given after-sale record; on
     * failure the exception message is shown as a toast.
     */
    private fun requestPlatform(afterSaleId: Int) {
        AlertDialog.Builder(this)
            .setTitle("平台介入")
            .setMessage("作者与您无法协商一致时可申请平台介入（闲鱼同款逻辑）。确认提交？")
            .setPositiveButton("申请介入") { _, _ ->
                val token = SessionStore.token(this)
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) { ApiClient.requestPlatformAfterSale(token, afterSaleId) }
                        Toast.makeText(this@MyOrdersActivity, "已申请平台介入", Toast.LENGTH_LONG).show()
                        // Reloads on success so the new after-sale status replaces the escalation
                        // button.
                        load()
                    } catch (e: Exception) {
                        Toast.makeText(this@MyOrdersActivity, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
