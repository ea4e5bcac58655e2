/*
 * Shows the logged-in user's point balance and the point packages offered by the server, and runs
 * the purchase of a package. onCreate checks the session and then calls load, which fetches the
 * points info off the main thread and rebuilds one card per package. Each card's button opens a
 * dialog through buy, and the chosen payment type goes to doBuy. doBuy creates an order, requests
 * a payment launch, opens the payment link and polls the order status. Every successful path calls
 * load again so the balance and the list refresh.
 */
package top.tormelor.kuaidui.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.databinding.ActivityPointsShopBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.SessionStore

class PointsShopActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPointsShopBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPointsShopBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }

        // Without a session the activity closes before load runs, so no request is made without a
        // token.
        if (!SessionStore.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        load()
    }

    private fun load() {
        val token = SessionStore.token(this)
        lifecycleScope.launch {
            try {
                // The request runs on the IO dispatcher; the binding updates below run back on the
                // main thread of lifecycleScope.
                val info = withContext(Dispatchers.IO) { ApiClient.fetchPointsInfo(token) }
                binding.balanceView.text = "当前点数：${info.balance}"
                binding.hintView.text = "自主上传教辅每次消耗 ${info.uploadCost} 点；套餐价格由后台配置。"
                // Clearing first matters because load runs again after each purchase; without it
                // the package cards would be appended a second time.
                binding.packList.removeAllViews()
                for (pack in info.packages) {
                    val row = LinearLayout(this@PointsShopActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(24, 20, 24, 20)
                        setBackgroundResource(R.drawable.bg_product_card)
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply { bottomMargin = 16 }
                    }
                    row.addView(TextView(this@PointsShopActivity).apply {
                        text = pack.name
                        setTextColor(getColor(R.color.text))
                        textSize = 16f
                    })
                    row.addView(TextView(this@PointsShopActivity).apply {
                        // The price shows with two decimals, e.g. price 6.5 and points 100 give
                        // "¥6.50 · 100 点".
                        text = "¥${String.format("%.2f", pack.price)} · ${pack.points} 点"
                        setTextColor(getColor(R.color.primary))
                        textSize = 14f
                    })
                    row.addView(MaterialButton(this@PointsShopActivity).apply {
                        text = "购买"
                        // Each button's lambda captures its own pack, so buy receives the package
                        // of that card.
                        setOnClickListener { buy(pack) }
                    })
                    binding.packList.addView(row)
                }
            } catch (e: Exception) {
                Toast.makeText(this@PointsShopActivity, e.message ?: "加载失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun buy(pack: ApiClient.PointsPackage) {
        // The token is read once when the dialog opens and is reused for every call of this
        // purchase.
        val token = SessionStore.token(this)
        AlertDialog.Builder(this)
            .setTitle(pack.name)
            .setMessage("售价 ¥${String.format("%.2f", pack.price)}，到账 ${pack.points} 点\n\n请按照金额支付，多付、少付或金额错误将无反应、无法自动到账。\n\n请选择支付方式")
            .setPositiveButton("支付宝") { _, _ -> doBuy(token, pack, "alipay") }
            .setNeutralButton("微信支付") { _, _ -> doBuy(token, pack, "wxpay") }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doBuy(token: String, pack: ApiClient.PointsPackage, payType: String) {
        lifecycleScope.launch {
            try {
                val order = withContext(Dispatchers.IO) {
                    ApiClient.buyPoints(token, pack.id)
                }
                // An order that is already PAID, or has an amount of zero or less, needs no
                // payment, so the points are treated as credited and the screen reloads.
                if (order.status == "PAID" || order.amount <= 0.0) {
                    Toast.makeText(this@PointsShopActivity, "已到账 ${order.points} 点", Toast.LENGTH_LONG).show()
                    load()
                    return@launch
                }
                val payLaunch = withContext(Dispatchers.IO) {
                    ApiClient.pay(token, order.outTradeNo, payType)
                }
                if (payLaunch.status == "PAID") {
                    Toast.makeText(this@PointsShopActivity, "已到账", Toast.LENGTH_LONG).show()
                    load()
                    return@launch
                }
                // A blank link throws, and the outer catch shows this message as a toast.
                if (payLaunch.payUrl.isBlank()) {
                    throw RuntimeException("未获取到支付链接")
                }
                // The link opens in whatever app handles it, while this coroutine keeps polling
                // until the activity is destroyed or the loop ends.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payLaunch.payUrl)))
                Toast.makeText(this@PointsShopActivity, "请完成支付…", Toast.LENGTH_LONG).show()
                // Poll the order status; a failed status query counts as not yet paid
                repeat(24) {
                    delay(2500)
                    val status = withContext(Dispatchers.IO) {
                        try {
                            ApiClient.orderStatus(token, order.outTradeNo)
                        } catch (_: Exception) {
                            ""
                        }
                    }
                    if (status == "PAID") {
                        Toast.makeText(this@PointsShopActivity, "支付成功，点数已到账", Toast.LENGTH_LONG).show()
                        load()
                        return@launch
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(this@PointsShopActivity, e.message ?: "购买失败", Toast.LENGTH_LONG).show()
            }
        }
    }
}
