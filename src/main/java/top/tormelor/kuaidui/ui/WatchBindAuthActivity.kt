/*
 * Shows a device code from the launching intent and lets the user authorise or reject it.
 * authorize first checks login and the entitlement. It then binds the code on the IO dispatcher,
 * saves it as the watch's device code, delivers the returned activation code and, for a band
 * request, marks that request done. reject only marks the request rejected. Both disable the
 * buttons while working and enable them again on failure, and they reach clearPendingBind and
 * finish only when every step succeeded.
 */
package top.tormelor.kuaidui.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.databinding.ActivityWatchBindAuthBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.SessionStore

/**
 * The band asks to be authorised: binds its device code to the account and delivers the
 * activation code, or rejects the request. Both ways out clear the pending bind, which the
 * Mine tab's authorise button would otherwise open again.
 */
class WatchBindAuthActivity : AppCompatActivity() {
    private lateinit var binding: ActivityWatchBindAuthBinding
    /**
     * Trimmed device code from the intent; it is empty when the extra is missing.
     */
    private var code = ""
    /** 0 when the screen was opened by hand, without a request from the band. */
    private var requestId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWatchBindAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        code = intent.getStringExtra("device_code").orEmpty().trim()
        requestId = intent.getIntExtra("request_id", 0)
        binding.bindCode.text = code
        binding.bindMsg.text = if (requestId > 0) "手环请求授权，确认后绑定到当前账号并激活手环"
        else "确认将此设备码绑定到当前账号并激活手环"
        binding.btnAuthorize.setOnClickListener { authorize() }
        binding.btnReject.setOnClickListener { reject() }
    }

    private fun authorize() {
        // The buttons stay disabled for the whole request, so a second tap cannot start a parallel
        // bind or a reject.
        setButtons(false)
        binding.bindMsg.text = "正在授权绑定…"
        lifecycleScope.launch {
            try {
                // Login and the entitlement are required; the gate shows its own dialog otherwise.
                if (!EntitlementGate.refreshAndPrompt(this@WatchBindAuthActivity)) {
                    binding.bindMsg.text = "未登录或未授权，无法绑定"
                    setButtons(true)
                    return@launch
                }
                val token = SessionStore.token(this@WatchBindAuthActivity)
                // The JSON answer of the bind holds the activation code that is delivered next.
                val r = withContext(Dispatchers.IO) { bindDeviceRequest(token, code) }
                // The code is saved as soon as the bind returns, so it stays saved even if
                // delivery or marking the request fails afterwards, and in that case the pending
                // bind is not cleared.
                AppPrefs.setWatchDeviceCode(this@WatchBindAuthActivity, code)
                binding.bindMsg.text = "已绑定，正在下发激活码…"
                // optString gives an empty string when the answer has no activation_code.
                withContext(Dispatchers.IO) { ApiClient.deliverAuthCode(code, r.optString("activation_code")) }
                // A screen opened by hand has no request id, so there is nothing to mark done.
                if (requestId > 0) {
                    withContext(Dispatchers.IO) { ApiClient.consumeAuthRequest(requestId, code, "done") }
                }
                AppPrefs.clearPendingBind(this@WatchBindAuthActivity)
                Toast.makeText(this@WatchBindAuthActivity, "已授权绑定手环 $code", Toast.LENGTH_LONG).show()
                finish()
            } catch (e: Exception) {
                // Any failed step keeps the screen open with the error text and enables the
                // buttons again for another try.
                binding.bindMsg.text = "授权失败：" + e.message.orEmpty().ifBlank { "请稍后重试" }
                setButtons(true)
            }
        }
    }

    private fun reject() {
        setButtons(false)
        lifecycleScope.launch {
            try {
                // Rejecting a screen that was opened by hand makes no network call; it only clears
                // the pending bind and closes.
                if (requestId > 0) {
                    withContext(Dispatchers.IO) { ApiClient.consumeAuthRequest(requestId, code, "rejected") }
                }
                AppPrefs.clearPendingBind(this@WatchBindAuthActivity)
                Toast.makeText(this@WatchBindAuthActivity, "已拒绝授权", Toast.LENGTH_SHORT).show()
                finish()
            } catch (e: Exception) {
                binding.bindMsg.text = "操作失败：" + e.message.orEmpty().ifBlank { "请稍后重试" }
                setButtons(true)
            }
        }
    }

    private fun setButtons(enabled: Boolean) {
        binding.btnAuthorize.isEnabled = enabled
        binding.btnReject.isEnabled = enabled
    }
}
