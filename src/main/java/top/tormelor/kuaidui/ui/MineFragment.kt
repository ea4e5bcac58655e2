/*
 * Builds the account page. It shows the login state, points, transfer counts and entitlement
 * status, and it drives login, logout, binding and unbinding the watch by device code, watch
 * authorization requests and update checks. Each button either opens another screen or URL, or
 * launches a coroutine in the view lifecycle scope. That coroutine does network and storage work
 * on Dispatchers.IO and then updates views on the main thread. SessionStore holds the login, and
 * AppPrefs holds the device code, pending bind and cached entitlement; refreshUi reads both to
 * choose which controls are visible.
 */
package top.tormelor.kuaidui.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import top.tormelor.kuaidui.BuildConfig
import top.tormelor.kuaidui.bt.InterconnectHub
import top.tormelor.kuaidui.databinding.FragmentMineBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.PackageIdentity
import top.tormelor.kuaidui.net.SessionStore

class MineFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Coroutines read this field directly to
     * detect that the view has been destroyed while they waited.
     */
    private var _binding: FragmentMineBinding? = null
    /**
     * Throws once the view is destroyed, so code that may run after a suspension uses _binding
     * instead.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMineBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Calls refreshUi before wiring listeners, so the visible controls already match the session
     * when any button can be pressed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        refreshUi()
        binding.btnLogin.setOnClickListener { doLogin() }
        binding.btnLogout.setOnClickListener { doLogout() }
        binding.btnRegister.setOnClickListener {
            openUrl(REGISTER_URL)
        }
        binding.loginHint.setOnClickListener {
            openUrl(REGISTER_URL)
        }
        binding.btnAbout.setOnClickListener {
            startActivity(Intent(requireContext(), AboutActivity::class.java))
        }
        binding.btnBuyPoints.setOnClickListener {
            startActivity(Intent(requireContext(), PointsShopActivity::class.java))
        }
        binding.btnUploadTeach.setOnClickListener {
            startActivity(Intent(requireContext(), TeachUploadActivity::class.java))
        }
        binding.btnUploadEssay.setOnClickListener {
            startActivity(Intent(requireContext(), EssayUploadActivity::class.java))
        }
        binding.btnGuide.setOnClickListener {
            startActivity(SimpleTextActivity.intent(requireContext(), "新手引导", GUIDE))
        }
        binding.btnMyOrders.setOnClickListener {
            startActivity(Intent(requireContext(), MyOrdersActivity::class.java))
        }
        binding.btnComplaint.setOnClickListener {
            startActivity(Intent(requireContext(), ComplaintsActivity::class.java))
        }
        binding.btnChangelog.setOnClickListener {
            startActivity(Intent(requireContext(), ChangelogActivity::class.java))
        }
        binding.btnFaq.setOnClickListener {
            startActivity(SimpleTextActivity.intent(requireContext(), "常见问题", FAQ))
        }
        binding.btnSupport.setOnClickListener {
            openUrl(SUPPORT_URL)
        }
        binding.btnContactPlatform.setOnClickListener {
            openUrl(PLATFORM_URL)
        }
        binding.btnCheckAppUpdate.setOnClickListener { checkUpdate("android", BuildConfig.VERSION_CODE) }
        binding.btnCheckWatchUpdate.setOnClickListener { checkUpdate("vela", 21) }
        binding.packageIdentityView.text = PackageIdentity.summary(requireContext())
        binding.inputDeviceCode.setText(AppPrefs.watchDeviceCode(requireContext()))
        binding.btnSaveDeviceCode.setOnClickListener {
            // Keeps only digits. For example, "12-34 56" becomes "123456", and null text becomes
            // an empty string.
            val code = binding.inputDeviceCode.text?.toString()?.filter { it.isDigit() } ?: ""
            // Writes the cleaned value back, so the field shows exactly what gets stored.
            binding.inputDeviceCode.setText(code)
            AppPrefs.setWatchDeviceCode(requireContext(), code)
            // Reads the value back from prefs, so the length check and the server bind use what
            // AppPrefs actually stored.
            val saved = AppPrefs.watchDeviceCode(requireContext())
            // A code shorter than four digits only gets a hint toast, but it has already been
            // saved locally by this point.
            if (saved.length < 4) {
                toast("请填写手环设置里的 6 位设备码")
            } else {
                bindOnServer(saved)
            }
        }
        binding.btnUnbindWatch.setOnClickListener { confirmUnbind() }
        binding.btnManualAuthWatch.setOnClickListener { pullWatchAuth() }
        binding.btnBuyActivation.setOnClickListener {
            openUrl(AppPrefs.cmtBuyUrl(requireContext()))
        }
    }

    /**
     * Rerunning refreshUi when returning from any launched screen reloads stats, points and
     * entitlement against the current session.
     */
    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    /**
     * Switches between the logged-in and logged-out layouts. When logged in, it starts three
     * independent loads, and each one fills its own text view when it finishes.
     */
    private fun refreshUi() {
        val b = _binding ?: return
        if (SessionStore.isLoggedIn(requireContext())) {
            b.loginState.text = "已登录：${SessionStore.username(requireContext())}"
            b.loginHint.visibility = View.GONE
            b.loginForm.visibility = View.GONE
            b.btnLogout.visibility = View.VISIBLE
            b.btnBuyPoints.visibility = View.VISIBLE
            b.btnUploadTeach.visibility = View.VISIBLE
            b.btnUploadEssay.visibility = View.VISIBLE
            loadStats()
            loadPoints()
            refreshEntitlementUi()
        } else {
            b.loginState.text = "未登录"
            b.loginHint.visibility = View.VISIBLE
            b.loginHint.text = "支持 CMT 账号，或大后台/子后台账号直接登录（后台账号免购 VIP）"
            b.loginForm.visibility = View.VISIBLE
            b.btnLogout.visibility = View.GONE
            b.btnBuyPoints.visibility = View.GONE
            b.btnUploadTeach.visibility = View.GONE
            b.btnUploadEssay.visibility = View.GONE
            // Clears text left by earlier loads, so a logged-out page shows no leftover balance,
            // stats or entitlement.
            b.pointsBalance.text = ""
            b.transferStats.text = ""
            b.entitlementStatus.text = ""
            b.btnBuyActivation.visibility = View.GONE
        }
    }

    /**
     * The binding and context are captured before launching. The IO result then chooses between
     * green verified text and a red warning that also reveals the purchase-activation button.
     */
    private fun refreshEntitlementUi() {
        val b = _binding ?: return
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            val active = withContext(Dispatchers.IO) {
                ownedEntitlementForUi(ctx)
            }
            // Skips the view updates if the fragment was detached or its view was destroyed while
            // the IO call ran.
            if (!isAdded || _binding == null) return@launch
            if (active) {
                b.entitlementStatus.text = "官方订单已验证 · 可使用在线功能"
                b.entitlementStatus.setTextColor(0xFF4CAF50.toInt())
                b.btnBuyActivation.visibility = View.GONE
            } else {
                // The warning text is whatever message AppPrefs currently has cached for the
                // entitlement.
                b.entitlementStatus.text = "⚠ " + AppPrefs.cmtEntitlementMessage(ctx)
                b.entitlementStatus.setTextColor(0xFFFF1A1A.toInt())
                b.btnBuyActivation.visibility = View.VISIBLE
            }
        }
    }

    private fun openManualAuth() {
        // Prefers the typed field after trimming and falls back to the saved code only when the
        // field is blank.
        var code = binding.inputDeviceCode.text?.toString()?.trim().orEmpty()
        if (code.isBlank()) code = AppPrefs.watchDeviceCode(requireContext())
        if (code.length < 4) {
            toast("请先填写手环上的 6 位设备码")
            return
        }
        startActivity(
            Intent(requireContext(), WatchBindAuthActivity::class.java)
                .putExtra("device_code", code)
        )
    }

    /**
     * Picks the request that WatchBindAuthActivity will handle. A locally stored pending bind
     * comes first, then the newest server request, and finally an offer to authorize the current
     * device code directly.
     */
    private fun pullWatchAuth() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A stored pending bind skips the network call entirely. It is only peeked, not
                // cleared here, so another press opens the same request again.
                val pending = AppPrefs.peekPendingBind(requireContext())
                if (pending != null) {
                    startActivity(
                        Intent(requireContext(), WatchBindAuthActivity::class.java)
                            .putExtra("device_code", pending.first)
                            .putExtra("request_id", pending.second)
                    )
                    return@launch
                }
                val list = withContext(Dispatchers.IO) {
                    pullAuthPending()
                }
                if (list.isEmpty()) {
                    // The saved code wins. The typed field is used only when nothing is saved, and
                    // it is trimmed but not filtered to digits.
                    val currentCode = AppPrefs.watchDeviceCode(requireContext())
                        .ifBlank { binding.inputDeviceCode.text?.toString()?.trim().orEmpty() }
                    // With no usable code there is nothing to authorize, so the user only gets
                    // instructions.
                    if (currentCode.length >= 4) {
                        AlertDialog.Builder(requireContext())
                            .setTitle("未收到手环请求")
                            .setMessage(
                                "服务器暂无待授权。可用当前设备码 $currentCode 直接授权绑定吗？"
                            )
                            .setPositiveButton("直接授权") { _, _ ->
                                startActivity(
                                    Intent(requireContext(), WatchBindAuthActivity::class.java)
                                        .putExtra("device_code", currentCode)
                                )
                            }
                            .setNegativeButton("取消", null)
                            .show()
                    } else {
                        toast("暂无授权请求。请先在手环点「手机授权」，并保证手环能上网或已互联")
                    }
                    return@launch
                }
                // Takes the last entry of the server list. Storing it as the pending bind makes
                // the next press reuse it without contacting the server.
                val item = list.last()
                AppPrefs.setPendingBind(requireContext(), item.deviceCode, item.id)
                startActivity(
                    Intent(requireContext(), WatchBindAuthActivity::class.java)
                        .putExtra("device_code", item.deviceCode)
                        .putExtra("request_id", item.id)
                )
            } catch (e: Exception) {
                // Any exception here, whether network or lifecycle, ends in a toast. The toast
                // itself does nothing if the fragment is no longer added.
                toast(e.message ?: "拉取失败（请确认已上传服务端授权接口）")
            }
        }
    }

    /**
     * Without a login the code stays local only. With a login, ownership is rechecked first, and
     * bindDevice is sent with the session token only if that check passes.
     */
    private fun bindOnServer(code: String) {
        if (!SessionStore.isLoggedIn(requireContext())) {
            toast("已保存本地设备码。登录并有购买记录后可完成账号绑定")
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val bindOk = withContext(Dispatchers.IO) {
                    refreshOwnedEntitlementForBind(this@MineFragment)
                }
                if (!bindOk) {
                    // A failed ownership check shows the denial and never reaches bindDevice.
                    EntitlementGate.showDenied(requireActivity())
                    return@launch
                }
                val token = SessionStore.token(requireContext())
                withContext(Dispatchers.IO) { ApiClient.bindDevice(token, code) }
                toast("已绑定手环 $code")
            } catch (e: Exception) {
                toast(e.message ?: "绑定失败")
            }
        }
    }

    /**
     * Uses the saved code, or the trimmed field when nothing is saved, and asks for confirmation
     * before doUnbind runs.
     */
    private fun confirmUnbind() {
        val code = AppPrefs.watchDeviceCode(requireContext())
            .ifBlank { binding.inputDeviceCode.text?.toString()?.trim().orEmpty() }
        if (code.length < 4) {
            toast("当前没有已保存的设备码")
            return
        }
        AlertDialog.Builder(requireContext())
            .setTitle("解绑手环")
            .setMessage("解绑后手环将退出激活，需重新授权或输入激活码。设备码：$code")
            .setPositiveButton("解绑") { _, _ -> doUnbind(code) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The server unbind runs only when logged in. If it throws, the catch skips the local clearing
     * and the watch message, so the saved code is kept.
     */
    private fun doUnbind(code: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                if (SessionStore.isLoggedIn(requireContext())) {
                    val token = SessionStore.token(requireContext())
                    withContext(Dispatchers.IO) { ApiClient.unbindDevice(token, code) }
                }
                AppPrefs.clearWatchDeviceCode(requireContext())
                binding.inputDeviceCode.setText("")
                // Also notifies the watch through InterconnectHub. The callback ignores both of
                // its arguments, so the result of that message does not affect the toast.
                InterconnectHub.sendUnbind(code) { _, _ -> }
                toast("已解绑")
            } catch (e: Exception) {
                toast(e.message ?: "解绑失败")
            }
        }
    }

    /**
     * The token is read on the main thread before launching. Any failure replaces the stats line
     * with an unavailable notice.
     */
    private fun loadStats() {
        val token = SessionStore.token(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val stats = withContext(Dispatchers.IO) { loadTransferStats(token) }
                // Writing through _binding means the result is simply dropped if the view is gone.
                _binding?.transferStats?.text =
                    "传输记录：教辅 ${stats.teachTransferCount} 次 · 单词上传 ${stats.wordUploadCount} 次"
            } catch (ignored: Exception) {
                _binding?.transferStats?.text = "传输统计暂不可用"
            }
        }
    }

    /**
     * Works the same way as loadStats, but for the point balance and the per-upload cost shown in
     * one line.
     */
    private fun loadPoints() {
        val token = SessionStore.token(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val pts = withContext(Dispatchers.IO) { loadPointsInfo(token) }
                _binding?.pointsBalance?.text =
                    "点数余额：${pts.balance}（上传教辅/作文每次 ${pts.uploadCost} 点）"
            } catch (ignored: Exception) {
                _binding?.pointsBalance?.text = "点数余额暂不可用"
            }
        }
    }

    /**
     * Validates the input, logs in on IO, saves the session, and records or queries entitlement.
     * It then refreshes the page and reports admin, verified or denied status; a ban response
     * instead opens the ban screen.
     */
    private fun doLogin() {
        val b = _binding ?: return
        val user = b.inputUser.text?.toString()?.trim().orEmpty()
        // The password is not trimmed, unlike the username, so surrounding spaces are part of it.
        val pass = b.inputPass.text?.toString().orEmpty()
        if (user.isEmpty() || pass.isEmpty()) {
            toast("请输入账号密码（CMT 或后台账号）")
            return
        }
        // Disabled while the request runs. The finally block re-enables it on every outcome as
        // long as the view still exists.
        b.btnLogin.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { ApiClient.login(user, pass) }
                if (!isAdded || _binding == null) return@launch
                // The session is saved before the entitlement is known, so an account without
                // verified ownership still ends up logged in.
                SessionStore.saveLogin(requireContext(), r.token, r.user)
                if (r.vip) {
                    val detail = when {
                        // For example, an admin login with adminRole "super" gives the 大后台 text,
                        // any other role gives the 子后台 text, and a non-admin VIP gets the
                        // order-verified text.
                        r.adminLogin -> "${if (r.adminRole == "super") "大后台" else "子后台"} VIP 已开通"
                        else -> "官方订单已验证"
                    }
                    // Records a positive entitlement with its detail text and purchase URL in
                    // AppPrefs.
                    AppPrefs.cacheCmtEntitlement(
                        requireContext(),
                        true,
                        detail,
                        AppPrefs.cmtBuyUrl(requireContext())
                    )
                }
                // 后台已返回 vip=true；否则查询授权状态
                val entSynced = r.vip || withContext(Dispatchers.IO) {
                    refreshOwnedEntitlementForLogin(this@MineFragment)
                }
                if (!isAdded || _binding == null) return@launch
                refreshUi()
                // The admin check comes before entSynced, so an admin always gets the admin
                // message. A regular account without verified ownership sees the denial instead of
                // a success toast.
                if (r.adminLogin) {
                    toast("后台登录成功 · VIP 已开通")
                } else if (entSynced) {
                    toast("登录成功 · 官方订单已验证")
                } else {
                    EntitlementGate.showDenied(requireActivity())
                }
            } catch (e: ApiClient.AppBannedException) {
                if (!isAdded) return@launch
                // A banned response may still carry a token and user, and these are saved before
                // the ban screen opens.
                e.loginPair?.let { pair ->
                    SessionStore.saveLogin(requireContext(), pair.first, pair.second)
                }
                startActivity(
                    BannedActivity.intent(
                        requireContext(),
                        e.reason,
                        e.contactPlatform,
                        e.contactAuthor
                    )
                )
                // Closes the host activity after launching the ban screen.
                requireActivity().finish()
            } catch (e: Exception) {
                if (!isAdded) return@launch
                // Appends a reminder about accepted account types to whatever error message was
                // thrown.
                toast((e.message ?: "登录失败") + "\n可用 CMT 账号或后台账号")
            } finally {
                _binding?.btnLogin?.isEnabled = true
            }
        }
    }

    /**
     * The local session and entitlement cache are cleared only after ApiClient.logout returns and
     * the fragment is still added.
     */
    private fun doLogout() {
        val token = SessionStore.token(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { ApiClient.logout(token) }
            if (!isAdded) return@launch
            SessionStore.clear(requireContext())
            AppPrefs.clearCmtEntitlement(requireContext())
            refreshUi()
            toast("已退出")
        }
    }

    /**
     * A platform of "vela" selects the watch wording in both dialogs, and any other value uses the
     * app wording. The current version number is passed through to the version check unchanged.
     */
    private fun checkUpdate(platform: String, current: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val u = withContext(Dispatchers.IO) { checkAppVersionInfo(platform, current) }
                if (!isAdded) return@launch
                if (!u.hasUpdate) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("已是最新")
                        .setMessage("${if (platform == "vela") "手环" else "APP"} 当前版本无需更新")
                        .setPositiveButton("知道了", null)
                        .show()
                    return@launch
                }
                val title = if (platform == "vela") {
                    "手环有新版本 ${u.versionName}"
                } else {
                    "APP 有新版本 ${u.versionName}"
                }
                // A blank changelog falls back to a default prompt. A blank download URL produces
                // a toast instead of opening anything.
                AlertDialog.Builder(requireContext())
                    .setTitle(title)
                    .setMessage(u.changelog.ifBlank { "请更新后继续使用" })
                    .setPositiveButton("去更新") { _, _ ->
                        if (u.downloadUrl.isNotBlank()) openUrl(u.downloadUrl)
                        else toast("未配置下载地址，请联系客服")
                    }
                    .setNegativeButton("稍后", null)
                    .show()
            } catch (e: Exception) {
                toast(e.message ?: "检测失败")
            }
        }
    }

    /**
     * Any exception from starting the view intent, such as no app that can open the URL, becomes a
     * toast.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            toast("无法打开链接")
        }
    }

    /**
     * Returns early once the fragment is detached, so coroutine callbacks can call this without
     * checking themselves.
     */
    private fun toast(msg: String) {
        if (!isAdded) return
        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Clearing the binding lets late coroutine results see null and skip their view updates.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        private const val PLATFORM_URL = "https://platform.example"
        private const val REGISTER_URL = "https://account.example"
        private const val SUPPORT_URL = "https://account.example/author.php?id=56"

        /**
         * Fixed guide text shown by SimpleTextActivity from the guide button. trimIndent removes
         * the shared leading indentation.
         */
        private val GUIDE = """
            新手引导 · 快对 AI

            1. 手环 RPK 与手机 APK 必须同包名 com.study.shouhuan.kuaidui、同示例签名（「我的」页可核对 SHA1）
            2. 先卸载旧版手环快应用与手机 App，再装新包（避免残留旧签名）
            3. 手环「设置→设备激活」查看 6 位设备码，手机「我的」填写并保存
            4. 注册 https://account.example 并登录
            5. 首页扫描连接手环（显示「已连接手环」即可）
            6. 商店购买后，已购内容点「导入到教辅/单词区」
            7. 打开手环快对 AI，自动入库

            客服：我的 → 联系客服
        """.trimIndent()

        /**
         * Fixed FAQ text, shown the same way as the guide from its own button.
         */
        private val FAQ = """
            常见问题

            Q：提示找不到服务？
            A：小米手环没有自定义 GATT，连上显示「已连接手环」即可；导入靠设备码直推，不是找 fd00 服务。

            Q：包名要一样吗？
            A：是。手机与手环均为 com.study.shouhuan.kuaidui，并用示例网络科技证书签名。

            Q：没有账号？
            A：请先注册 https://account.example 账号再登录。

            Q：买了东西手环没有？
            A：确认「我的」已填设备码；导入后打开手环 App 即可自动入库。
        """.trimIndent()
    }
}
