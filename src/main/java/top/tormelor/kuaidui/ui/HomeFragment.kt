/*
 * Drives the home tab around the BandBleManager shared through BleHub. A listener fills the device
 * list, the status line and the diagnostic console, and buttons scan, disconnect, clear the log,
 * test the interconnect and wake the watch app. Server health and the paid order list are fetched
 * on the IO dispatcher inside the view's lifecycle scope, and they are written back only while
 * isUiAlive holds. The listener is added in onViewCreated and removed in onDestroyView, which
 * keeps one registration per view.
 */
package top.tormelor.kuaidui.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.bt.BandBleManager
import top.tormelor.kuaidui.bt.BleHub
import top.tormelor.kuaidui.bt.InterconnectHub
import top.tormelor.kuaidui.databinding.FragmentHomeBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.SessionStore

/** Home tab: the band over BLE, the interconnect test, the server check and the paid orders. */
class HomeFragment : Fragment() {
    private var _binding: FragmentHomeBinding? = null
    /** Only valid between onCreateView and onDestroyView; elsewhere this throws. */
    private val binding get() = _binding!!
    /**
     * Taken from BleHub in onViewCreated; the safe calls make taps and permission results do
     * nothing while it is still null.
     */
    private var ble: BandBleManager? = null
    /** Addresses already listed, so each device gets one row per scan. */
    private val listed = HashSet<String>()

    /** Registered at construction, as registerForActivityResult requires. */
    private val permLauncher = BlePermission.register(this) { granted ->
        if (granted) scan() else toast("未授予蓝牙/定位权限，无法扫描手环")
    }

    /**
     * These callbacks come from the shared manager and can arrive after this view is gone, so each
     * one checks isUiAlive before touching binding.
     */
    private val bleListener: BandBleManager.Listener = object : BandBleManager.Listener {
        override fun onScanDevice(name: String, address: String) {
            // listed.add returns false for an address already shown, so repeated sightings of one
            // device add no second row; because of the short-circuit, nothing is recorded while
            // the UI is dead.
            if (!isUiAlive() || !listed.add(address)) return
            binding.deviceList.addView(TextView(requireContext()).apply {
                text = "$name  [$address]"
                setTextColor(context.getColor(R.color.text))
                textSize = 14f
                setPadding(0, 16, 0, 16)
                // Tapping a row connects to that device's address through the shared manager.
                setOnClickListener { ble?.connect(address) }
            })
        }

        override fun onConnectionChanged(connected: Boolean, detail: String) {
            if (!isUiAlive()) return
            binding.bleStatus.text = detail
        }

        // Transfer progress and results are not shown on this tab.
        override fun onTransferProgress(sent: Int, total: Int) {}
        override fun onTransferDone(ok: Boolean, message: String) {}

        override fun onDiag(line: String) {
            if (!isUiAlive()) return
            val console = binding.bleConsole
            // The first line goes in without a leading newline, so the console does not begin with
            // an empty line.
            console.append(if (console.text.isEmpty()) line else "\n$line")
            // Scrolling is posted so it runs after the new text is laid out, and it reads _binding
            // again because the view may be destroyed before the post runs.
            binding.consoleScroll.post { _binding?.consoleScroll?.fullScroll(View.FOCUS_DOWN) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The manager lives in BleHub, so its connection and log outlast this view; the console
        // and status are refilled from its current state.
        val m = BleHub.get(requireContext())
        ble = m
        BleHub.addListener(bleListener)
        binding.bleConsole.text = m.diagSnapshot()
        // When not connected, the status shows the manager's own bluetoothReady text.
        binding.bleStatus.text = if (m.isConnected) "已连接手环" else m.bluetoothReady()
        binding.btnScan.setOnClickListener {
            // A click that arrives after the fragment has been detached does nothing.
            val act = activity ?: return@setOnClickListener
            // Scanning needs login (and the entitlement), as the gate's login-needed text says.
            if (!EntitlementGate.ensureOrPrompt(act)) return@setOnClickListener
            // Only the missing permissions are requested, and the launcher's callback calls scan
            // once all of them are granted.
            val missing = BlePermission.needed(this)
            if (missing.isNotEmpty()) permLauncher.launch(missing) else scan()
        }
        binding.btnDisconnect.setOnClickListener { ble?.disconnect() }
        binding.btnClearLog.setOnClickListener {
            // Clears both the shown text and the manager's own log, which onViewCreated uses to
            // refill the console.
            binding.bleConsole.text = ""
            ble?.clearDiag()
        }
        binding.btnTestComm.setOnClickListener {
            // The sending text stays until commResult replaces it with the outcome.
            binding.commStatus.text = "正在发送测试消息…"
            InterconnectHub.sendTestMessage { ok, msg -> commResult("互联测试", ok, msg) }
        }
        binding.btnWakeWatch.setOnClickListener {
            InterconnectHub.launchWatchApp { ok, msg -> commResult("唤起手环快对", ok, msg) }
        }
        binding.btnRefreshOrders.setOnClickListener { loadOrders() }
    }

    /** Reloads on every return, for example after login on the Mine tab or a purchase. */
    override fun onResume() {
        super.onResume()
        // The interconnect status, the server check and the orders are all refreshed on each
        // resume.
        binding.commStatus.text = InterconnectHub.statusText()
        checkServer()
        loadOrders()
    }

    /** MainActivity switches tabs with hide/show, which resumes nothing: reload when shown again. */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) loadOrders()
    }

    private fun scan() {
        if (!isUiAlive()) return
        // A new scan forgets the previous rows and addresses, so devices seen before are listed
        // again.
        listed.clear()
        binding.deviceList.removeAllViews()
        ble?.startScan()
    }

    /** InterconnectHub's callbacks may come on any thread, so the result is posted to the UI thread. */
    private fun commResult(label: String, ok: Boolean, msg: String) {
        activity?.runOnUiThread {
            if (!isUiAlive()) return@runOnUiThread
            // For example, label 互联测试 with ok false and msg 超时 gives 互联测试失败：超时, while a blank msg
            // drops the colon part.
            val text = label + (if (ok) "成功" else "失败") + (if (msg.isNotBlank()) "：$msg" else "")
            binding.commStatus.text = text
            toast(text)
        }
    }

    private fun checkServer() {
        binding.netHint.text = "正在检测服务器…"
        viewLifecycleOwner.lifecycleScope.launch {
            // The ping runs on the IO dispatcher; null means it succeeded, otherwise the value is
            // the exception message, or 网络异常 when that is blank.
            val err = withContext(Dispatchers.IO) {
                try { ApiClient.pingHealth(); null } catch (e: Exception) { e.message.orEmpty().ifBlank { "网络异常" } }
            }
            // Guards the write that comes after the IO call returns.
            if (!isUiAlive()) return@launch
            binding.netHint.text = if (err == null) "服务器连接正常" else "服务器无法连接：$err"
        }
    }

    /** The paid orders of a logged-in, entitled user; otherwise the hint says why the list is empty. */
    private fun loadOrders() {
        // The context is read on the main thread before launching, and that same context is then
        // used on the IO dispatcher.
        val ctx = requireContext()
        // Without a token the list is cleared at once and nothing is fetched.
        if (!SessionStore.isLoggedIn(ctx)) {
            binding.orderList.removeAllViews()
            binding.orderHint.text = "未登录：请在「我的」登录后查看已购"
            return
        }
        val token = SessionStore.token(ctx)
        binding.orderHint.text = "加载中…"
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // When the entitlement check reports false, no orders are fetched and the hint
                // shows AppPrefs' entitlement message instead.
                val owned = withContext(Dispatchers.IO) { ownedEntitlementForUi(ctx) }
                if (!isUiAlive()) return@launch
                if (!owned) {
                    binding.orderList.removeAllViews()
                    binding.orderHint.text = "未开通：" + AppPrefs.cmtEntitlementMessage(ctx)
                    return@launch
                }
                val orders = withContext(Dispatchers.IO) { ApiClient.fetchMyOrders(token) }
                if (!isUiAlive()) return@launch
                // The rows are replaced only after the fetch, so the old list stays visible while
                // it runs; two orders give the hint 已购 2 件 · 点击查看并导入手环.
                binding.orderList.removeAllViews()
                for (o in orders) binding.orderList.addView(orderRow(o))
                binding.orderHint.text =
                    if (orders.isEmpty()) "暂无已购内容" else "已购 ${orders.size} 件 · 点击查看并导入手环"
            } catch (e: Exception) {
                // A failure in either IO step empties the list and shows the exception's message,
                // or 已购加载失败 when it is blank.
                if (!isUiAlive()) return@launch
                binding.orderList.removeAllViews()
                binding.orderHint.text = e.message.orEmpty().ifBlank { "已购加载失败" }
            }
        }
    }

    private fun orderRow(o: ApiClient.Order): TextView = TextView(requireContext()).apply {
        // Any product type other than words is shown as 教辅.
        val type = if (o.productType == "words") "单词" else "教辅"
        // The amount is formatted with two decimals in the default locale, so 12.5 shows as
        // ¥12.50.
        text = "${o.productName}\n$type · ¥${String.format("%.2f", o.amount)}"
        setTextColor(context.getColor(R.color.text))
        textSize = 14f
        setPadding(0, 16, 0, 16)
        setOnClickListener {
            // The detail screen receives the order's id, name, type, amount and ISBN, with a
            // missing ISBN sent as an empty string.
            startActivity(
                Intent(requireContext(), PurchasedDetailActivity::class.java)
                    .putExtra(PurchasedDetailActivity.EXTRA_ID, o.id)
                    .putExtra(PurchasedDetailActivity.EXTRA_NAME, o.productName)
                    .putExtra(PurchasedDetailActivity.EXTRA_TYPE, o.productType)
                    .putExtra(PurchasedDetailActivity.EXTRA_AMOUNT, o.amount)
                    .putExtra(PurchasedDetailActivity.EXTRA_ISBN, o.isbn ?: "")
            )
        }
    }

    /** Coroutines and BLE callbacks can finish after onDestroyView, when binding would throw. */
    private fun isUiAlive(): Boolean = isAdded && _binding != null

    private fun toast(msg: String) {
        // A toast requested after detachment is dropped rather than letting requireContext throw.
        if (!isAdded) return
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        // Unregistered before binding is cleared, so later BLE callbacks stop reaching this view.
        BleHub.removeListener(bleListener)
        // _binding is cleared after super.onDestroyView, from which point isUiAlive is false for
        // coroutines and callbacks that finish later.
        super.onDestroyView(); _binding = null
    }
}
