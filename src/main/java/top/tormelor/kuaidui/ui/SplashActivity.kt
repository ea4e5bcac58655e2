/*
 * Runs the app's launch sequence. Unless it was started with EXTRA_AFTER_AGREE, it first plays an
 * intro animation. It then checks privacy consent and runs a chain of network checks (ban status,
 * session, license, version, announcements), and finally leaves for the agreement, banned, expired
 * or main screen. The flags navigated, licenseBlocked and forceBlocked are shared by every exit
 * path. They ensure only one navigation happens, and they let a blocking result from an earlier
 * check stop a later call to enterMain. Network calls run on Dispatchers.IO inside lifecycleScope,
 * and most failures are swallowed so the sequence moves on to the next step.
 */
package top.tormelor.kuaidui.ui

import android.content.Intent
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.databinding.ActivitySplashBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.SessionStore

class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding
    private val handler = Handler(Looper.getMainLooper())
    private var waitingAnnouncement = false
    private var forceBlocked = false
    /**
     * Set just before any navigation; afterSplashGate, enterMain, goExpired and goBanned all
     * return early once it is true.
     */
    private var navigated = false
    private var licenseBlocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If applying the API base or inflating the layout throws, the activity finishes before
        // binding is used, so nothing below runs with binding uninitialized.
        try {
            AppPrefs.applyApiBase(this)
            binding = ActivitySplashBinding.inflate(layoutInflater)
            setContentView(binding.root)
        } catch (e: Exception) {
            Toast.makeText(this, "界面初始化失败：${e.message}", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // The announcement panel stays hidden until loadAnnouncementOrEnter fills it. Closing it
        // goes through enterMain, so the license and force-update checks still apply.
        binding.announcementContainer.visibility = View.GONE
        binding.btnCloseAnnouncement.setOnClickListener {
            binding.announcementContainer.visibility = View.GONE
            waitingAnnouncement = false
            enterMain()
        }

        // When returning with this extra, the intro is skipped: views jump straight to their final
        // opacity and the gate runs at once.
        if (intent.getBooleanExtra(EXTRA_AFTER_AGREE, false)) {
            binding.imgSplashLogo.alpha = 1f
            binding.txtSplashTitle.alpha = 1f
            binding.txtSplashFooter.alpha = 1f
            afterSplashGate()
        } else {
            playIntroThenGate()
        }
    }

    private fun playIntroThenGate() {
        // Clips the logo to an oval matching its current size.
        binding.imgSplashLogo.clipToOutline = true
        binding.imgSplashLogo.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        binding.imgSplashLogo.alpha = 0f
        binding.imgSplashLogo.scaleX = 0.72f
        binding.imgSplashLogo.scaleY = 0.72f
        binding.txtSplashTitle.alpha = 0f
        binding.txtSplashTitle.translationY = 28f
        binding.txtSplashFooter.alpha = 0f

        // The animations are staggered: logo 0–520 ms, title 180–660 ms, footer 420–840 ms. The
        // gate is posted at 1280 ms, so it runs after all three have finished.
        val interpolator = DecelerateInterpolator()
        binding.imgSplashLogo.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(520)
            .setInterpolator(interpolator)
            .start()
        binding.txtSplashTitle.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(180)
            .setDuration(480)
            .setInterpolator(interpolator)
            .start()
        binding.txtSplashFooter.animate()
            .alpha(1f)
            .setStartDelay(420)
            .setDuration(420)
            .setInterpolator(interpolator)
            .start()

        handler.postDelayed({ afterSplashGate() }, 1280)
    }

    private fun afterSplashGate() {
        // Guards against a late handler callback after another path has already navigated or
        // finished the activity.
        if (navigated || isFinishing) return
        if (!AppPrefs.isPrivacyAccepted(this)) {
            navigated = true
            startActivity(Intent(this, UserAgreementActivity::class.java))
            overridePendingTransition(R.anim.fade_smooth_in, R.anim.fade_smooth_out)
            finish()
            return
        }
        bootstrapThenEnter()
    }

    private fun bootstrapThenEnter() {
        // The ban check runs only when a non-blank token is stored. Any failure in it, or in
        // ensureSession, is ignored and the sequence continues.
        lifecycleScope.launch {
            val token = SessionStore.token(this@SplashActivity)
            if (token.isNotBlank()) {
                try {
                    val status = withContext(Dispatchers.IO) {
                        ApiClient.fetchAuthStatus(token)
                    }
                    if (status.banned) {
                        goBanned(status.banReason, status.contactPlatform, status.contactAuthor)
                        return@launch
                    }
                } catch (_: Exception) {
                }
            }

            try {
                withContext(Dispatchers.IO) { ApiClient.ensureSession() }
            } catch (_: Exception) {
            }

            try {
                val license = withContext(Dispatchers.IO) { ApiClient.fetchLicense() }
                // A successful license response is cached. If the request fails, the cached
                // expired flag decides instead, so an offline launch is still blocked after an
                // earlier expired result.
                AppPrefs.cacheLicense(
                    this@SplashActivity,
                    license.expired,
                    license.message,
                    license.contactUrl,
                    license.contactLabel
                )
                if (license.expired) {
                    licenseBlocked = true
                    goExpired()
                    return@launch
                }
            } catch (_: Exception) {
                if (AppPrefs.isLicenseExpiredCached(this@SplashActivity)) {
                    licenseBlocked = true
                    goExpired()
                    return@launch
                }
            }

            // If the version request fails, the update check is skipped, and the persisted
            // force-update flag keeps its earlier value, which enterMain still reads.
            val info = try {
                withContext(Dispatchers.IO) { ApiClient.fetchVersionInfo() }
            } catch (_: Exception) {
                loadAnnouncementOrEnter()
                return@launch
            }

            try {
                // When an update exists, the force flag is persisted from the response; otherwise
                // it is cleared. This way a finished forced update stops blocking on the next
                // launch.
                if (info.hasUpdate) {
                    SessionStore.setForceUpdateBlocked(this@SplashActivity, info.forceUpdate)
                    forceBlocked = info.forceUpdate
                    showUpdateDialog(info)
                    return@launch
                }
                SessionStore.setForceUpdateBlocked(this@SplashActivity, false)
            } catch (_: Exception) {
            }

            loadAnnouncementOrEnter()
        }
    }

    private fun showUpdateDialog(info: ApiClient.AppVersionInfo) {
        // A forced update makes the dialog non-cancelable and offers only "exit" as the
        // alternative. For an optional update, "去更新" goes straight to enterMain, skipping
        // announcements, while "稍后" still loads them.
        val builder = AlertDialog.Builder(this)
            .setTitle("发现新版本 ${info.versionName}")
            .setMessage(info.changelog.ifBlank { "请更新后继续使用" })
            .setCancelable(!info.forceUpdate)
            .setPositiveButton("去更新") { _, _ ->
                if (info.downloadUrl.isNotBlank()) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)))
                    } catch (_: Exception) {
                        Toast.makeText(this, "无法打开下载链接", Toast.LENGTH_SHORT).show()
                    }
                }
                // For a forced update, the dialog comes back after opening the link. Only the exit
                // button leaves.
                if (!info.forceUpdate) enterMain() else showUpdateDialog(info)
            }
        if (!info.forceUpdate) {
            builder.setNegativeButton("稍后") { _, _ -> loadAnnouncementOrEnter() }
        } else {
            builder.setNegativeButton("退出") { _, _ -> finish() }
        }
        builder.show()
    }

    private fun loadAnnouncementOrEnter() {
        lifecycleScope.launch {
            // A failed announcement fetch goes directly to enterMain.
            val list = try {
                withContext(Dispatchers.IO) { ApiClient.fetchAnnouncements() }
            } catch (_: Exception) {
                enterMain()
                return@launch
            }
            try {
                // Prefer the first announcement not shown yet; an already shown one is skipped below.
                val fresh = list.firstOrNull { !SessionStore.wasAnnouncementShown(this@SplashActivity, it.id) }
                    ?: list.firstOrNull()
                // The fallback firstOrNull is only reached when every announcement has already
                // been shown, so this check sends it to enterMain. For example, ids [3, 5] both
                // shown gives fresh = 3, already shown, so the main screen opens. An empty list
                // gives null.
                if (fresh == null || SessionStore.wasAnnouncementShown(this@SplashActivity, fresh.id)) {
                    enterMain()
                    return@launch
                }
                binding.announcementBody.text = "${fresh.title}\n\n${fresh.content}"
                binding.announcementContainer.visibility = View.VISIBLE
                // The announcement is marked as shown as soon as it is displayed, before the user
                // closes it, so the next launch skips it either way.
                SessionStore.markAnnouncementShown(this@SplashActivity, fresh.id)
                waitingAnnouncement = true
            } catch (_: Exception) {
                enterMain()
            }
        }
    }

    private fun enterMain() {
        if (navigated || isFinishing) return
        // Both the in-memory flags and the persisted ones are checked, so a block recorded earlier
        // still applies when this launch's check failed or was skipped.
        if (licenseBlocked || AppPrefs.isLicenseExpiredCached(this)) {
            goExpired()
            return
        }
        if (forceBlocked || SessionStore.isForceUpdateBlocked(this)) {
            // Under a forced update the activity stays here with only a toast; leaving is possible
            // only through the update dialog.
            Toast.makeText(this, "请先更新到最新版本", Toast.LENGTH_LONG).show()
            return
        }
        navigated = true
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(R.anim.fade_smooth_in, R.anim.fade_smooth_out)
        finish()
    }

    private fun goExpired() {
        // Unlike enterMain, this checks only navigated and not isFinishing.
        if (navigated) return
        navigated = true
        startActivity(Intent(this, ExpiredActivity::class.java))
        overridePendingTransition(R.anim.fade_smooth_in, R.anim.fade_smooth_out)
        finish()
    }

    private fun goBanned(reason: String, platform: String, author: String) {
        if (navigated) return
        navigated = true
        startActivity(BannedActivity.intent(this, reason, platform, author))
        overridePendingTransition(R.anim.fade_smooth_in, R.anim.fade_smooth_out)
        finish()
    }

    override fun onDestroy() {
        // Drops the pending gate callback so afterSplashGate never runs after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra key read in onCreate; when true, the intro animation is skipped.
         */
        const val EXTRA_AFTER_AGREE = "after_agree"
    }
}
