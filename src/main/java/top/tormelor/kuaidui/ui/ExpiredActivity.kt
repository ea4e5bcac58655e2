/*
 * Shows the license-expired screen, filled first from the license text and contact label cached in
 * AppPrefs. Contact opens the cached URL in a viewer app. Retry asks ApiClient for the license
 * state off the main thread, caches the answer, and either goes back to SplashActivity or shows
 * the new text. Exit closes the task's activities.
 */
package top.tormelor.kuaidui.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.databinding.ActivityExpiredBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs

/**
 * 到期提示页：可跳转联系方式、重试检测、退出应用。
 */
class ExpiredActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener can fire, so retry() can rely on it.
     */
    private lateinit var binding: ActivityExpiredBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExpiredBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.expiredMsg.text = AppPrefs.licenseMessage(this)
        binding.btnContact.text = AppPrefs.licenseContactLabel(this)

        binding.btnContact.setOnClickListener {
            val url = AppPrefs.licenseContactUrl(this)
            // If no app can open the URL, or launching fails, a toast is shown instead of
            // crashing.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {
                Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnRetry.setOnClickListener { retry() }
        binding.btnExit.setOnClickListener { finishAffinity() }
    }

    private fun retry() {
        lifecycleScope.launch {
            try {
                AppPrefs.applyApiBase(this@ExpiredActivity)
                // The request runs on the IO dispatcher, then resumes on the main thread for the
                // UI updates below; lifecycleScope cancels it if the activity is destroyed.
                val info = withContext(Dispatchers.IO) { ApiClient.checkLicense() }
                // Cached whether expired or not, so a later launch sees the latest state.
                AppPrefs.cacheLicense(this@ExpiredActivity, info.expired, info.message, info.contactUrl, info.contactLabel)
                if (!info.expired) {
                    Toast.makeText(this@ExpiredActivity, "授权有效，正在进入", Toast.LENGTH_SHORT).show()
                    // CLEAR_TOP drops activities above an existing SplashActivity, and finish()
                    // removes this screen.
                    val intent = Intent(this@ExpiredActivity, SplashActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                } else {
                    binding.expiredMsg.text = info.message
                    binding.btnContact.text = info.contactLabel
                    Toast.makeText(this@ExpiredActivity, "仍未续订", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any failure here, including from applyApiBase or caching, falls back to the
                // exception message or a generic one.
                Toast.makeText(this@ExpiredActivity, e.message ?: "检测失败", Toast.LENGTH_LONG).show()
            }
        }
    }
}
