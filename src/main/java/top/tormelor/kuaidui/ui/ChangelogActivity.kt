/*
 * Shows the app's update history. On creation it fetches version info on the IO dispatcher,
 * formats each history entry (or the single changelog when history is empty) into one text block,
 * and shows it in the body view. Any exception during the fetch or formatting shows an error
 * message in the body and a long toast instead.
 */
package top.tormelor.kuaidui.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.BuildConfig
import top.tormelor.kuaidui.databinding.ActivityChangelogBinding
import top.tormelor.kuaidui.net.ApiClient

class ChangelogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityChangelogBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        // Runs in lifecycleScope, so the coroutine is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                val info = withContext(Dispatchers.IO) {
                    ApiClient.checkAppVersion("android", BuildConfig.VERSION_CODE)
                }
                val txt = buildString {
                    appendLine("当前版本：1.8.5 (50)")
                    appendLine()
                    // Empty history falls back to the top-level changelog, or to a placeholder if
                    // that is blank.
                    if (info.history.isEmpty()) {
                        append(info.changelog.ifBlank { "暂无历史更新记录" })
                    } else {
                        for (item in info.history) {
                            appendLine("v${item.versionName} (${item.versionCode})")
                            if (item.createdAt.isNotBlank()) appendLine(item.createdAt)
                            appendLine(item.changelog.ifBlank { "（无说明）" })
                            appendLine()
                        }
                    }
                }
                // trim drops the blank line appended after the last entry.
                binding.bodyView.text = txt.trim()
            } catch (e: Exception) {
                binding.bodyView.text = "加载失败：${e.message}"
                Toast.makeText(this@ChangelogActivity, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
