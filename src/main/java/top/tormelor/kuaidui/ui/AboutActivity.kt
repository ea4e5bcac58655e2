/*
 * Shows the About screen: fixed version and brand text, a button that opens the user agreement
 * text, a contact link and a back button. The QQ group line starts as a loading placeholder. It is
 * filled from ApiClient.fetchAppConfig, which runs on the IO dispatcher, and the result is written
 * back on the main thread.
 */
package top.tormelor.kuaidui.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.databinding.ActivityAboutBinding
import top.tormelor.kuaidui.net.ApiClient

/** 关于：版本 / QQ 群 / 用户协议 / 运营品牌方（无开发商展示） */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.versionText.text = "版本：1.8.5 (50)"
        binding.brandText.text = "运营品牌方：Acme"
        // This placeholder stays until the config fetch below finishes or fails.
        binding.qqGroupText.text = "QQ 交流群：加载中…"

        binding.btnPrivacy.setOnClickListener {
            startActivity(
                SimpleTextActivity.intent(
                    this,
                    "用户协议与隐私政策",
                    UserAgreementActivity.AGREEMENT_TEXT,
                ),
            )
            // The fade transition is set right after startActivity, so it applies to this screen
            // change.
            overridePendingTransition(R.anim.fade_smooth_in, R.anim.fade_smooth_out)
        }
        binding.btnContactPlatform.setOnClickListener {
            // startActivity can throw, for example when no app can open the link. That error is
            // swallowed, so the tap does nothing.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example")))
            } catch (_: Exception) {
            }
        }
        binding.btnBack.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.fade_smooth_in, R.anim.fade_smooth_out)
        }

        // lifecycleScope is cancelled when the activity is destroyed, so the label update never
        // runs on a dead screen.
        lifecycleScope.launch {
            try {
                val cfg = withContext(Dispatchers.IO) { ApiClient.fetchAppConfig() }
                binding.qqGroupText.text = "${cfg.qqGroupLabel}：${cfg.qqGroup}"
            } catch (_: Exception) {
                // Any failure, whether network or a bad config, shows this fixed hint instead of
                // the group number.
                binding.qqGroupText.text = "QQ 交流群：请稍后在后台「应用配置」中设置"
            }
        }
    }
}
