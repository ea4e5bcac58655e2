/*
 * Shows a ban screen with the reason and two contact links, all read from intent extras. Each
 * value falls back to a built-in default when it is missing or blank. The only way out is exiting
 * the app. Callers should build the launch intent with the companion intent function so the extra
 * keys match.
 */
package top.tormelor.kuaidui.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import top.tormelor.kuaidui.databinding.ActivityBannedBinding

/**
 * 被禁止使用快对 AI 时展示的页面：
 *  - 显示封禁原因
 *  - 提供联系平台 / 联系作者入口
 *  - 仅给退出入口
 */
class BannedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityBannedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // orEmpty and ifBlank together mean a missing, empty or whitespace-only reason all get the
        // default text.
        val reason = intent.getStringExtra(EXTRA_REASON).orEmpty()
            .ifBlank { "违反平台规则，已被禁止使用快对 AI" }
        binding.banReason.text = "原因：$reason"

        val platform = intent.getStringExtra(EXTRA_PLATFORM).orEmpty()
            .ifBlank { "https://chat.example" }
        val author = intent.getStringExtra(EXTRA_AUTHOR).orEmpty()
            .ifBlank { "https://author.example/" }

        binding.btnContactPlatform.setOnClickListener { open(platform) }
        binding.btnContactAuthor.setOnClickListener { open(author) }
        // finishAffinity closes this activity and the ones below it in the task, so the user
        // cannot go back into the app.
        binding.btnExit.setOnClickListener { finishAffinity() }
    }

    /**
     * Opens any URL through an ACTION_VIEW intent, with the same fallback for an unopenable link.
     */
    private fun open(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            // 外链无法打开时静默忽略
        }
    }

    companion object {
        const val EXTRA_REASON = "reason"
        const val EXTRA_PLATFORM = "platform"
        const val EXTRA_AUTHOR = "author"

        /**
         * NEW_TASK allows starting the screen from a non-Activity context. CLEAR_TOP removes
         * activities above an existing instance of this screen.
         */
        fun intent(
            ctx: Context,
            reason: String,
            platform: String = "https://chat.example",
            author: String = "https://author.example/",
        ): Intent =
            Intent(ctx, BannedActivity::class.java)
                .putExtra(EXTRA_REASON, reason)
                .putExtra(EXTRA_PLATFORM, platform)
                .putExtra(EXTRA_AUTHOR, author)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
