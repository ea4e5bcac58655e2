package top.tormelor.kuaidui.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.databinding.ActivityProductDetailBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.OfflineCache
import top.tormelor.kuaidui.net.SessionStore

/**
 * 商品详情：无需登录可浏览；购买时需登录，未登录时提示去登录。
 */
class ProductDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProductDetailBinding
    /**
     * Current product shown and used by buy(). It is seeded in onCreate from the intent or the
     * offline cache, and replaced when load() succeeds. Null means buy() refuses to proceed.
     */
    private var product: ApiClient.Product? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProductDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnBuy.setOnClickListener { buy() }

        // A missing id extra yields 0, which load() treats as invalid and never sends to the
        // server.
        val id = intent.getIntExtra(EXTRA_ID, 0)
        // Intent extras win over the offline cache, so the screen can show list data at once
        // before the network detail arrives.
        product = productFromIntent(id) ?: OfflineCache.loadProducts(this).firstOrNull { it.id == id }
        product?.let { bindProduct(it) } ?: run {
            binding.titleView.text = "加载中…"
            binding.descView.text = "正在拉取商品信息…"
        }
        updateBuyLabel()
        load(id)
    }

    /**
     * Returns null whenever the name extra is blank, whatever the id. Otherwise it builds a
     * product from the extras, with price defaulting to 0.0 and type to "teach". The id may still
     * be 0 here.
     */
    private fun productFromIntent(id: Int): ApiClient.Product? {
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        if (name.isBlank() && id <= 0) return null
        if (name.isBlank()) return null
        return ApiClient.Product(
            id = id,
            name = name,
            isbn = intent.getStringExtra(EXTRA_ISBN)?.takeIf { it.isNotBlank() },
            price = intent.getDoubleExtra(EXTRA_PRICE, 0.0),
            coverUrl = intent.getStringExtra(EXTRA_COVER).orEmpty(),
            description = intent.getStringExtra(EXTRA_DESC).orEmpty(),
            productType = intent.getStringExtra(EXTRA_TYPE) ?: "teach",
        )
    }

    /**
     * Blank name or description fall back to placeholder text. The price always shows two
     * decimals, e.g. 12.5 becomes "¥12.50". The cover is loaded asynchronously by Coil only when a
     * URL exists; otherwise the image view is left as is.
     */
    private fun bindProduct(product: ApiClient.Product) {
        binding.titleView.text = product.name.ifBlank { "商品 #${product.id}" }
        binding.priceView.text = "¥" + String.format("%.2f", product.price)
        binding.metaView.text = product.productType + " · " + (product.isbn ?: "-")
        binding.descView.text =
            product.description.ifBlank { "暂无更多介绍" }
        if (product.coverUrl.isNotBlank()) {
            val cover = binding.cover
            Coil.imageLoader(cover.context)
                .enqueue(ImageRequest.Builder(cover.context).data(product.coverUrl).target(cover).build())
        }
    }

    /**
     * Only onCreate calls this here, so the label reflects the login state at the moment the
     * screen opened.
     */
    private fun updateBuyLabel() {
        binding.btnBuy.text = if (SessionStore.isLoggedIn(this)) "立即购买" else "登录后购买"
    }

    /**
     * Network fetch runs on IO and binding happens back on the lifecycle scope. If fetching fails
     * while a product is already displayed, that product stays and only a toast appears. Otherwise
     * the offline cache is tried before showing an error.
     */
    private fun load(id: Int) {
        // Without a positive id nothing is fetched. A product built from intent extras, if any,
        // stays on screen unchanged.
        if (id <= 0) {
            if (product == null) {
                binding.titleView.text = "商品无效"
                binding.descView.text = "缺少商品编号，请从商店列表重新进入。"
            }
            return
        }
        lifecycleScope.launch {
            try {
                val p = withContext(Dispatchers.IO) { ApiClient.fetchProductDetail(id) }
                product = p
                bindProduct(p)
            } catch (e: Exception) {
                if (product != null) {
                    Toast.makeText(this@ProductDetailActivity, "详情刷新失败，已显示列表信息", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val cached = withContext(Dispatchers.IO) {
                    OfflineCache.loadProducts(this@ProductDetailActivity).firstOrNull { it.id == id }
                }
                if (cached != null) {
                    product = cached
                    bindProduct(cached)
                } else {
                    binding.titleView.text = "暂时无法刷新详情"
                    binding.descView.text = friendlyDetailError(e)
                }
            }
        }
    }

    /**
     * Maps known server messages to user text. A message containing "未登录" becomes a reminder that
     * browsing needs no login. A blank message becomes a retry hint, and any other message is
     * shown verbatim.
     */
    private fun friendlyDetailError(e: Exception): String {
        val m = e.message.orEmpty()
        return when {
            m.contains("未登录") ->
                "浏览商品无需登录。若仍无法加载，请检查网络或稍后重试。\n可先返回商店列表查看简介。"
            m.contains("网页而非接口") || m.contains("非 JSON") ->
                "服务端接口未就绪，请稍后再试。\n浏览无需登录。"
            m.isBlank() -> "请稍后重试"
            else -> m
        }
    }

    private fun buy() {
        val p = product ?: run {
            Toast.makeText(this, "商品信息未就绪", Toast.LENGTH_SHORT).show()
            return
        }
        val token = SessionStore.token(this)
        // With no token the positive button only closes this screen, returning the user to the
        // previous one where login is offered.
        if (token.isBlank()) {
            AlertDialog.Builder(this)
                .setTitle("需要登录")
                .setMessage("浏览商品无需登录。购买请先到「我的」登录（支持 CMT 或后台账号）。")
                .setPositiveButton("去登录") { _, _ -> finish() }
                .setNegativeButton("继续浏览", null)
                .show()
            return
        }
        // Free items skip the payment chooser and go straight to doBuy with "alipay".
        if (p.price <= 0) {
            doBuy(token, p, "alipay")
            return
        }
        AlertDialog.Builder(this)
            .setTitle(p.name)
            .setMessage("售价 ¥${String.format("%.2f", p.price)}\n\n请按照金额支付，多付、少付或金额错误将无反应、无法自动到账。\n\n请选择支付方式")
            .setPositiveButton("支付宝") { _, _ -> doBuy(token, p, "alipay") }
            .setNeutralButton("微信支付") { _, _ -> doBuy(token, p, "wxpay") }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Creates an order, then either completes it as free or pays and polls. Any exception from
     * createOrder, pay or error() ends the coroutine and its message is shown as a toast.
     */
    private fun doBuy(token: String, p: ApiClient.Product, payType: String) {
        lifecycleScope.launch {
            try {
                val order = withContext(Dispatchers.IO) {
                    ApiClient.createOrder(token, p.id)
                }
                // Treated as free when the order is already PAID, the order amount is zero or
                // less, or the local price is. An unpaid free order still needs a pay call that
                // returns PAID.
                if (order.status == "PAID" || order.amount <= 0 || p.price <= 0) {
                    withContext(Dispatchers.IO) {
                        if (order.status != "PAID") {
                            val pay = ApiClient.pay(token, order.outTradeNo, payType)
                            if (pay.status != "PAID") error("免费开通失败")
                        }
                    }
                    Toast.makeText(this@ProductDetailActivity, "免费商品已开通", Toast.LENGTH_LONG).show()
                    return@launch
                }
                val pay = withContext(Dispatchers.IO) {
                    ApiClient.pay(token, order.outTradeNo, payType)
                }
                // The pay call can report PAID at once, in which case no browser page is opened.
                if (pay.status == "PAID") {
                    Toast.makeText(this@ProductDetailActivity, "已支付", Toast.LENGTH_LONG).show()
                    return@launch
                }
                if (pay.payUrl.isBlank()) error("未获取到支付链接")
                // Payment happens outside the app at the returned URL; this coroutine keeps
                // running to poll the result.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pay.payUrl)))
                Toast.makeText(this@ProductDetailActivity, "请完成支付…", Toast.LENGTH_LONG).show()
                // 轮询订单状态，查询失败按未支付处理
                repeat(24) {
                    delay(2500)
                    val status = withContext(Dispatchers.IO) {
                        runCatching { ApiClient.orderStatus(token, order.outTradeNo) }.getOrDefault("PENDING")
                    }
                    if (status == "PAID") {
                        Toast.makeText(this@ProductDetailActivity, "支付成功", Toast.LENGTH_LONG).show()
                        return@launch
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(this@ProductDetailActivity, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Intent extra keys used by productFromIntent and onCreate to read the product passed in by
     * the caller.
     */
    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_NAME = "name"
        const val EXTRA_ISBN = "isbn"
        const val EXTRA_PRICE = "price"
        const val EXTRA_COVER = "cover"
        const val EXTRA_DESC = "desc"
        const val EXTRA_TYPE = "type"
    }
}
