/*
 * Shows the store's product list and the purchase flow behind it. load() fetches products on an IO
 * thread, saves them to OfflineCache and refreshes the shared list; if the fetch fails, it shows
 * the cached copy instead. Tapping a row opens ProductDetailActivity. buy() and doBuy() create an
 * order, pay for it and poll its status. A BleHub listener is registered in onViewCreated and
 * removed in onDestroyView, and it reports band transfer progress. Every callback or coroutine
 * step that touches views checks isUiAlive() first, because the view can be destroyed while work
 * is still running.
 */
package top.tormelor.kuaidui.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.bt.BandBleManager
import top.tormelor.kuaidui.bt.BleHub
import top.tormelor.kuaidui.databinding.FragmentStoreBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.OfflineCache
import top.tormelor.kuaidui.net.SessionStore

/** Store tab: product list with offline cache fallback and purchase flow. */
class StoreFragment : Fragment() {
    /**
     * ProductAdapter holds this same list instance, so load() refreshes it with clear and addAll
     * followed by notifyDataSetChanged instead of handing the adapter a new list.
     */
    private val products = ArrayList<ApiClient.Product>()
    private var _binding: FragmentStoreBinding? = null
    /**
     * Throws outside the span between onCreateView and onDestroyView, so code that runs later or
     * asynchronously must check isUiAlive() before using it.
     */
    private val binding get() = _binding!!
    private var ble: BandBleManager? = null

    /**
     * Only transfer progress and completion change the UI here; scan and connection events are
     * ignored.
     */
    private val bleListener: BandBleManager.Listener = object : BandBleManager.Listener {
        override fun onScanDevice(name: String, address: String) {}
        override fun onConnectionChanged(connected: Boolean, detail: String) {}
        override fun onTransferProgress(sent: Int, total: Int) {
            if (!isUiAlive()) return
            binding.storeHint.text = "导入中 $sent/$total"
        }

        override fun onTransferDone(ok: Boolean, message: String) {
            if (!isUiAlive()) return
            val m = when {
                // A "CLOUD" result in any letter case becomes a note about server push. A blank
                // message becomes a completion text only when ok is true; otherwise the message is
                // shown as given, even if it is blank.
                message.equals("CLOUD", ignoreCase = true) -> "手环无直传通道，已改走服务器推送（正常）"
                message.isBlank() && ok -> "传输完成"
                else -> message
            }
            Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentStoreBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The shared manager from BleHub is kept in ble, and its simulateWhenUnavailable flag is
        // set to false before the listener is added.
        ble = BleHub.get(requireContext()).also { it.simulateWhenUnavailable = false }
        BleHub.addListener(bleListener)
        binding.productList.layoutManager = LinearLayoutManager(requireContext())
        // The row callback opens the detail screen with the product's fields as extras, and a null
        // isbn is sent as an empty string.
        binding.productList.adapter = ProductAdapter(products) { p ->
            startActivity(Intent(requireContext(), ProductDetailActivity::class.java)
                .putExtra(ProductDetailActivity.EXTRA_ID, p.id)
                .putExtra(ProductDetailActivity.EXTRA_NAME, p.name)
                .putExtra(ProductDetailActivity.EXTRA_PRICE, p.price)
                .putExtra(ProductDetailActivity.EXTRA_TYPE, p.productType)
                .putExtra(ProductDetailActivity.EXTRA_ISBN, p.isbn ?: "")
                .putExtra(ProductDetailActivity.EXTRA_DESC, p.description)
                .putExtra(ProductDetailActivity.EXTRA_COVER, p.coverUrl))
        }
        load()
    }

    /**
     * Because onResume follows onViewCreated, the list is fetched again each time the fragment
     * resumes, not only when the view is created.
     */
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        // This coroutine runs in the view lifecycle scope, so it is cancelled when the view is
        // destroyed. The isUiAlive checks after each suspension point cover the time between the
        // view going away and that cancellation.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { ApiClient.fetchProducts() }
                if (!isUiAlive()) return@launch
                products.clear(); products.addAll(list)
                // The cache is rewritten on every successful fetch, including an empty one. If
                // saving throws, control falls into the catch block and the cached products are
                // shown instead.
                OfflineCache.saveProductsJson(requireContext(), OfflineCache.productsToJson(list))
                binding.productList.adapter?.notifyDataSetChanged()
                binding.storeHint.text = if (list.isEmpty()) "暂无商品" else "共 ${list.size} 件商品"
            } catch (e: Exception) {
                if (!isUiAlive()) return@launch
                // When the cache is empty, the list keeps whatever it showed before and only the
                // hint changes, to the exception message or a generic network text.
                val cache = OfflineCache.loadProducts(requireContext())
                if (cache.isNotEmpty()) {
                    products.clear(); products.addAll(cache)
                    binding.productList.adapter?.notifyDataSetChanged()
                    binding.storeHint.text = "离线缓存 · ${cache.size} 件（网络异常）"
                } else {
                    binding.storeHint.text = e.message ?: "网络异常，请稍后重试"
                }
            }
        }
    }

    /**
     * Checks run in this order: an attached activity, the entitlement gate, then a non-blank login
     * token. A product priced at 0 or less skips the dialog and goes straight to doBuy with
     * "alipay".
     */
    private fun buy(p: ApiClient.Product) {
        val act = activity ?: return
        if (!EntitlementGate.ensureOrPrompt(act)) return
        val token = SessionStore.token(requireContext())
        if (token.isBlank()) {
            Toast.makeText(requireContext(), "请先在「我的」登录", Toast.LENGTH_SHORT).show()
            return
        }
        if (p.price <= 0) { doBuy(token, p, "alipay"); return }
        // The price is shown with two decimals, so 9.9 appears as ¥9.90. The positive button pays
        // with "alipay" and the neutral button with "wxpay".
        AlertDialog.Builder(requireContext())
            .setTitle(p.name)
            .setMessage("售价 ¥" + "%.2f".format(p.price) + "\n\n请按照金额支付，多付、少付或金额错误将无反应、无法自动到账。\n\n请选择支付方式：\n支付成功后，首页连接手环即可导入到对应区域。")
            .setPositiveButton("支付宝") { _, _ -> doBuy(token, p, "alipay") }
            .setNeutralButton("微信支付") { _, _ -> doBuy(token, p, "wxpay") }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doBuy(token: String, p: ApiClient.Product, payType: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val order = withContext(Dispatchers.IO) { ApiClient.createOrder(token, p.id) }
                if (!isUiAlive()) return@launch
                // This free path is taken if the order is already PAID, the server amount is 0 or
                // less, or the local price is 0 or less. An unpaid free order still needs a pay
                // call that returns PAID; otherwise the exception's message reaches the outer
                // catch as a toast.
                if (order.status == "PAID" || order.amount <= 0 || p.price <= 0) {
                    if (order.status != "PAID") {
                        val done = withContext(Dispatchers.IO) { ApiClient.pay(token, order.outTradeNo, payType) }
                        if (!isUiAlive()) return@launch
                        if (done.status != "PAID") throw RuntimeException("免费开通失败")
                    }
                    Toast.makeText(requireContext(), "免费商品已开通，可回首页传输", Toast.LENGTH_LONG).show()
                    return@launch
                }
                // A paid order can come back PAID at once. Otherwise a non-blank payUrl is
                // required, and it is opened in an external activity.
                val paid = withContext(Dispatchers.IO) { ApiClient.pay(token, order.outTradeNo, payType) }
                if (!isUiAlive()) return@launch
                if (paid.status == "PAID") {
                    Toast.makeText(requireContext(), "已支付，可回首页传输", Toast.LENGTH_LONG).show()
                    return@launch
                }
                if (paid.payUrl.isBlank()) throw RuntimeException("未获取到支付链接")
                // If no activity can handle the URL, that failure is rethrown with a readable
                // message, which the outer catch then shows.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paid.payUrl))) }
                catch (e: Exception) { throw RuntimeException("无法打开支付页") }
                Toast.makeText(requireContext(), "请完成支付，完成后将自动确认…", Toast.LENGTH_LONG).show()
                var ok = false
                // Polls for up to about 60 s (24 × 2.5 s) after opening the payment page, stopping at
                // the first PAID. A failed status request counts as PENDING instead of aborting the
                // purchase.
                for (round in 1..24) {
                    // delay suspends rather than blocks. If the view is destroyed, the scope is
                    // cancelled, polling stops and no result toast appears.
                    delay(2500)
                    val st = withContext(Dispatchers.IO) {
                        try { ApiClient.orderStatus(token, order.outTradeNo) } catch (_: Exception) { "PENDING" }
                    }
                    if (st == "PAID") { ok = true; break }
                }
                // If the loop ends without seeing PAID, the user is told to refresh later rather
                // than being told the payment failed, since it may still complete.
                if (!isUiAlive()) return@launch
                if (ok) Toast.makeText(
                    requireContext(),
                    "支付成功，可回首页「已购」传输到手环",
                    Toast.LENGTH_LONG,
                ).show()
                else Toast.makeText(
                    requireContext(),
                    "若已付款，稍后在首页刷新已购即可",
                    Toast.LENGTH_LONG,
                ).show()
            } catch (e: Exception) {
                if (!isUiAlive()) return@launch
                // The messages of the RuntimeExceptions thrown above appear here; a null message
                // falls back to a generic purchase-failed text.
                Toast.makeText(requireContext(), e.message ?: "购买失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * isAdded alone is not enough, because the fragment stays added while its view is destroyed; a
     * null _binding marks that state.
     */
    private fun isUiAlive(): Boolean = isAdded && _binding != null

    override fun onDestroyView() {
        // The listener is removed before _binding is cleared, so BLE callbacks stop reaching a
        // view that is being torn down.
        BleHub.removeListener(bleListener)
        super.onDestroyView(); _binding = null
    }

    /**
     * Both the buy button and the whole row call onBuy with the bound product.
     */
    private class ProductAdapter(
        private val items: List<ApiClient.Product>,
        private val onBuy: (ApiClient.Product) -> Unit,
    ) : RecyclerView.Adapter<ProductAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val desc: TextView = v.findViewById(R.id.desc)
            val price: TextView = v.findViewById(R.id.price)
            val cover: ImageView = v.findViewById(R.id.cover)
            val coverLabel: TextView = v.findViewById(R.id.coverLabel)
            val btn: View = v.findViewById(R.id.btnBuy)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false)
            return VH(v)
        }

        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val p = items[position]
            holder.name.text = p.name
            // A blank description falls back to the isbn, and then to productType when the isbn is
            // null.
            holder.desc.text = p.description.ifBlank { p.isbn ?: p.productType }
            holder.price.text = "¥" + "%.2f".format(p.price)
            // Only productType "words" gets the word label and the lighter fallback background;
            // every other type gets the other label.
            val words = p.productType == "words"
            holder.coverLabel.text = if (words) "单词" else "教辅"
            // With a cover URL, Coil loads the image and the text label is hidden. Without one,
            // the image is cleared and a solid background is set, so a recycled holder does not
            // keep a previous product's cover.
            if (!p.coverUrl.isNullOrBlank()) {
                holder.coverLabel.visibility = View.GONE
                holder.cover.load(p.coverUrl) {
                    crossfade(true)
                    placeholder(R.color.surface_elevated)
                    error(R.color.surface_elevated)
                }
            } else {
                holder.coverLabel.visibility = View.VISIBLE
                holder.cover.setImageDrawable(null)
                holder.cover.setBackgroundColor(if (words) 0xFF3A3A3A.toInt() else 0xFF2A2A2A.toInt())
            }
            // Listeners are reassigned on every bind, so a recycled holder passes the current
            // product and not the one it showed earlier.
            holder.btn.setOnClickListener { onBuy(p) }
            holder.itemView.setOnClickListener { onBuy(p) }
        }
    }
}
