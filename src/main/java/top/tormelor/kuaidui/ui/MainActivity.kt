/*
 * Hosts the app's three tab screens behind a bottom navigation bar and runs the start-up gates
 * around them. onCreate first checks two cached flags, license expiry and forced update, and
 * either one finishes the activity before any layout is built. Otherwise it starts InterconnectHub
 * and its auth poller, asks for notification permission, and adds or restores the home, store and
 * mine fragments, which it then switches by hiding and showing them. License, entitlement and ban
 * checks then run in lifecycleScope coroutines, and any of them may redirect and finish the
 * activity. Device-bind requests that arrive in intents are saved first and opened on the next
 * onResume.
 */
package top.tormelor.kuaidui.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.bt.InterconnectHub
import top.tormelor.kuaidui.databinding.ActivityMainBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.SessionStore
import top.tormelor.kuaidui.util.UiFadeTransition

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var homeFragment: HomeFragment
    private lateinit var storeFragment: StoreFragment
    private lateinit var mineFragment: MineFragment
    /**
     * The shown tab: 0 home, 1 store, 2 mine, and -1 before any is known. showTab compares against
     * it and updates it.
     */
    private var currentTab = -1
    /**
     * Set by handleOpenBind and cleared in onResume, so each stored bind request opens the bind
     * screen at most once.
     */
    private var bindToOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any Exception thrown during setup, for example from inflation or a fragment transaction,
        // ends in a toast with its message and finish().
        try {

            // This reads the value that recheckLicense cached on an earlier launch, so an expired
            // license redirects before anything is inflated. The return leaves the lateinit fields
            // unset.
            if (AppPrefs.isLicenseExpiredCached(this)) {
                startActivity(Intent(this, ExpiredActivity::class.java))
                finish()
                return
            }

            // The same flag is checked again when the store tab is picked.
            if (SessionStore.isForceUpdateBlocked(this)) {
                Toast.makeText(this, "版本过旧，请返回更新", Toast.LENGTH_LONG).show()
                finish()
                return
            }

            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)

        // Clear both indicator and icon to keep label-only navigation.
        try {
            binding.bottomNav.itemActiveIndicatorColor = null
            binding.bottomNav.itemIconSize = 0
            for (i in 0 until binding.bottomNav.menu.size()) {
                binding.bottomNav.menu.getItem(i).icon = null
            }
        } catch (_: Throwable) {
            // ignore
        }

        InterconnectHub.start(this)
        // 启动授权轮询
        InterconnectHub.startAuthPoller()

        maybeRequestNotifPermission()

            homeFragment = HomeFragment()
            storeFragment = StoreFragment()
            mineFragment = MineFragment()

            if (savedInstanceState == null) {
                // Adding all three fragments once and hiding two means a later tab switch only
                // toggles visibility, so each fragment keeps its state.
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, homeFragment, "home")
                    .add(R.id.fragmentContainer, storeFragment, "store")
                    .add(R.id.fragmentContainer, mineFragment, "mine")
                    .hide(storeFragment)
                    .hide(mineFragment)
                    .commitAllowingStateLoss()
                currentTab = 0
                // The listener is not registered yet, so this only highlights the item and does
                // not call showTab. currentTab is already 0.
                binding.bottomNav.selectedItemId = R.id.nav_home
            } else {
                // After recreation the fragment manager restores the three fragments itself, so
                // the instances built above are swapped for the restored ones. A tag miss yields a
                // fresh instance that is never added. The restored visible one is the current tab.
                homeFragment = supportFragmentManager.findFragmentByTag("home") as? HomeFragment ?: HomeFragment()
                storeFragment = supportFragmentManager.findFragmentByTag("store") as? StoreFragment ?: StoreFragment()
                mineFragment = supportFragmentManager.findFragmentByTag("mine") as? MineFragment ?: MineFragment()
                // indexOfFirst yields -1 when no restored fragment is both added and visible.
                currentTab = listOf(homeFragment, storeFragment, mineFragment).indexOfFirst { it.isAdded && !it.isHidden }
            }

            // Returning false leaves the highlighted item where it was, which is how a blocked
            // store tap looks to the user.
            binding.bottomNav.setOnItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.nav_home -> {
                        showTab(0)
                        true
                    }
                    R.id.nav_store -> {
                                        // 检查是否可以访问应用商店
                        if (SessionStore.isForceUpdateBlocked(this)) {
                            Toast.makeText(this, "无权限：请先更新应用", Toast.LENGTH_SHORT).show()
                            false
                        } else {
                            showTab(1)
                            true
                        }
                    }
                    R.id.nav_mine -> {
                        showTab(2)
                        true
                    }
                    else -> false
                }
            }

            // Each of the three checks launches its own coroutine, so onCreate returns without
            // waiting on the network.
            recheckLicense()
            refreshCmtEntitlement()

            // 检查封禁状态
            checkBanStatus()

            // The launching intent is handled too, so a cold start carrying open_bind is covered,
            // not only onNewIntent.
            handleOpenBind(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "主页加载失败：${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent rather than the one that
        // first started the activity.
        setIntent(intent)
        handleOpenBind(intent)
    }

    override fun onResume() {
        super.onResume()
        if (bindToOpen) { bindToOpen = false; openPendingBindIfAny() }
    }

    private fun maybeRequestNotifPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT < 33) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                1101
            )
        }
    }

    private fun handleOpenBind(intent: Intent?) {
        if (intent == null) return
        // Example: " AB12 " trims to "AB12", whose length of 4 passes the check below. "ABC" would
        // be ignored. A missing request_id becomes 0.
        val code = intent.getStringExtra("device_code").orEmpty().trim()
        val reqId = intent.getIntExtra("request_id", 0)
        if (intent.getBooleanExtra("open_bind", false) && code.length >= 4) {
            // Only stored here: the next onResume, which always follows onCreate and onNewIntent,
            // opens the bind screen from it once.
            AppPrefs.setPendingBind(this, code, reqId)
            bindToOpen = true
            // Removing the flag means a later pass over this same Intent object does not store the
            // request again.
            intent.removeExtra("open_bind")
        }
    }

    private fun openPendingBindIfAny() {
        // Nothing in this class clears the pending bind; the bind screen clears it once decided.
        val pending = AppPrefs.peekPendingBind(this) ?: return
        // first is the device code and second is the request id, in the order setPendingBind
        // received them.
        openBindActivity(pending.first, pending.second)
    }

    private fun openBindActivity(code: String, requestId: Int) {
        startActivity(
            Intent(this, WatchBindAuthActivity::class.java)
                .putExtra("device_code", code)
                .putExtra("request_id", requestId)
        )
    }

    private fun showTab(index: Int) {
        // Picking the tab already shown commits no transaction and plays no fade.
        if (index == currentTab) return
        val target = when (index) {
            1 -> storeFragment
            2 -> mineFragment
            else -> homeFragment
        }
        // With currentTab at -1, as when no restored fragment was visible, the home fragment is
        // taken as the one to hide.
        val current = when (currentTab) {
            0 -> homeFragment
            1 -> storeFragment
            2 -> mineFragment
            else -> homeFragment
        }
        // Both changes go in one transaction, so the fade-out and fade-in animations play
        // together. The container fade below runs for 280 ms on top of them.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fade_smooth_in, R.anim.fade_smooth_out)
            .hide(current)
            .show(target)
            .commitAllowingStateLoss()
        currentTab = index
        UiFadeTransition.fadeIn(binding.fragmentContainer, 280L)
    }

    /** 从服务器检查当前令牌的封禁状态，被封禁则跳转封禁页 */
    private fun checkBanStatus() {
        val token = SessionStore.token(this)
        // Without a stored token there is nothing to ask about, so no request is made.
        if (token.isBlank()) return
        lifecycleScope.launch {
            // The fetch runs on the IO dispatcher and the result is handled back on
            // lifecycleScope's main thread. A failed request ends the coroutine quietly, so only a
            // confirmed ban redirects.
            val status = try {
                withContext(Dispatchers.IO) { ApiClient.fetchAuthStatus(token) }
            } catch (_: Exception) {
                return@launch
            }
            try {
                if (status.banned) {
                    startActivity(BannedActivity.intent(
                        this@MainActivity,
                        status.banReason,
                        status.contactPlatform,
                        status.contactAuthor
                    ))
                    finish()
                }
            } catch (_: Exception) {}
        }
    }

    private fun refreshCmtEntitlement() {
        // Entitlement only matters for a logged-in session. The isFinishing check below keeps the
        // denial from showing on an activity that another check has already finished.
        if (!SessionStore.isLoggedIn(this)) return
        lifecycleScope.launch {
            val allowed = EntitlementGate.refresh(this@MainActivity)
            if (!allowed && !isFinishing) EntitlementGate.showDenied(this@MainActivity)
        }
    }

    /** 独立检查网络许可证，不依赖用户登录 */
private fun recheckLicense() {
        // This fetches a fresh answer whether or not the user is logged in. It caches the answer
        // for the next launch's early check in onCreate, and it also redirects right away if the
        // license has expired.
        lifecycleScope.launch {
            try {
                // 在 IO 线程请求许可证
                val info = withContext(Dispatchers.IO) { ApiClient.checkLicense() }

                AppPrefs.cacheLicense(
                    this@MainActivity,
                    info.expired,
                    info.message,
                    info.contactUrl,
                    info.contactLabel
                )

                if (info.expired) {
                    startActivity(Intent(this@MainActivity, ExpiredActivity::class.java))
                    finish()
                }
            } catch (_: Exception) {
                // 失败时静默忽略
            }
        }
    }
}
