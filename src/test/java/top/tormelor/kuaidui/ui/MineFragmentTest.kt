/*
 * Tests the mine tab: login and logout with the account lines, a banned login, device-code
 * binding, manual watch authorisation, update checks and unbinding. The small extension helpers
 * read, type and tap by view id. started drains started intents until one of the wanted class
 * appears. dialogText flattens the latest dialog's text views into one newline-separated string,
 * or an empty string when no dialog exists. Server state such as points, transfers, grants and
 * bans is set up through the API and the test server before the tab opens.
 */
package top.tormelor.kuaidui.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.xiaomi.xms.wearable.ApiClient as WearClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.SessionStore

class MineFragmentTest : AppTest() {
    /** MainActivity with its mine tab selected; returns the tab's view. */
    private fun mineTab(): View {
        val main = launch(MainActivity::class.java)
        // The mine fragment is looked up only after its nav item is selected, so its view exists
        // by then.
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_mine
        return main.supportFragmentManager.findFragmentByTag("mine")!!.requireView()
    }

    private fun View.tv(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()

    /** The next started intent of [cls], skipping others (the licence re-check opens ExpiredActivity). */
    private fun started(cls: Class<*>): Intent {
        var hit: Intent? = null
        // generateSequence pulls intents until nextStarted returns null; intents that do not match
        // are consumed and discarded.
        waitUntil(cls.simpleName) { generateSequence { nextStarted() }.firstOrNull { it.component?.className == cls.name }?.let { hit = it }; hit != null }
        return hit!!
    }

    private fun dialogText(): String {
        val d: Dialog = ShadowDialog.getLatestDialog() ?: return ""
        // Every TextView, buttons and edit fields included, adds its text plus a newline, so
        // callers only test whether the result contains a phrase.
        fun walk(v: View): String = when (v) {
            is TextView -> v.text.toString() + "\n"
            is ViewGroup -> (0 until v.childCount).joinToString("") { walk(v.getChildAt(it)) }
            else -> ""
        }
        return walk(d.window!!.decorView)
    }

    @Test
    fun loginLinesLogoutWrongPasswordAndBannedLogin() {
        // Setup through the API gives alice 30 paid points, one logged teach transfer and a grant,
        // so each status line has known content.
        val t = ApiClient.login("alice", "secret1").token
        ApiClient.buyPoints(t, "p30")
        server.markPaid(server.lastOrderNo("alice"))
        ApiClient.logTransfer(t, "teach", "七年级数学", 6, "")
        server.grantEntitlement("alice")
        val v = mineTab()

        // A wrong password must leave the tab logged out.
        v.type(R.id.inputUser, "alice"); v.type(R.id.inputPass, "wrong1"); v.tap(R.id.btnLogin)
        waitUntil("wrong password msg") { toast()?.contains("账号或密码错误") == true }
        assertEquals("未登录", v.tv(R.id.loginState))

        v.type(R.id.inputPass, "secret1"); v.tap(R.id.btnLogin)
        // Both lines being non-empty marks the post-login loads as done.
        waitUntil("lines") { v.tv(R.id.pointsBalance).isNotEmpty() && v.tv(R.id.transferStats).isNotEmpty() }
        assertEquals("已登录：alice", v.tv(R.id.loginState))
        assertEquals("登录成功 · 官方订单已验证", toast())
        // The balance of 30 comes from the paid p30 pack, and the stats count the one logged teach
        // transfer and zero word uploads.
        assertEquals("点数余额：30（上传教辅/作文每次 10 点）", v.tv(R.id.pointsBalance))
        assertEquals("传输记录：教辅 1 次 · 单词上传 0 次", v.tv(R.id.transferStats))
        waitUntil("entitlement line") { v.tv(R.id.entitlementStatus) == "官方订单已验证 · 可使用在线功能" }

        v.tap(R.id.btnLogout)
        waitUntil("logged out") { v.tv(R.id.loginState) == "未登录" }
        assertEquals("已退出", toast())
        // Logout clears the session and empties the points line.
        assertTrue(!SessionStore.isLoggedIn(app) && v.tv(R.id.pointsBalance).isEmpty())

        server.ban("bob", "违规分享资源")
        v.type(R.id.inputUser, "bob"); v.type(R.id.inputPass, "secret1"); v.tap(R.id.btnLogin)
        // bob is banned on the server, so logging in must lead to the banned screen showing the
        // ban reason.
        val banned = launch(BannedActivity::class.java, started(BannedActivity::class.java))
        assertTrue(banned.text(R.id.banReason).contains("违规分享资源"))
    }

    @Test
    fun deviceCodeKeptAsDigitsBoundOnServerShortRefused() {
        login("alice")
        server.grantEntitlement("alice")
        val v = mineTab()
        // Non-digits are stripped, so 12 34-56 becomes 123456 in the field, on the server and in
        // preferences.
        v.type(R.id.inputDeviceCode, "12 34-56"); v.tap(R.id.btnSaveDeviceCode)
        assertEquals("123456", v.tv(R.id.inputDeviceCode))
        waitUntil("bound") { toast() == "已绑定手环 123456" }
        assertEquals("123456", server.bindingOf("alice"))
        assertEquals("123456", AppPrefs.watchDeviceCode(app))

        // A code shorter than six digits is refused, and the existing binding stays.
        v.type(R.id.inputDeviceCode, "12"); v.tap(R.id.btnSaveDeviceCode)
        assertEquals("请填写手环设置里的 6 位设备码", toast())
        assertEquals("123456", server.bindingOf("alice"))
    }

    @Test
    fun manualAuthOpensServersPendingRequest() {
        login("alice")
        server.grantEntitlement("alice")
        // The server's pending request supplies both the code and the request id that the bind
        // screen receives.
        val id = server.addAuthRequest("654321")
        mineTab().tap(R.id.btnManualAuthWatch)
        val i = started(WatchBindAuthActivity::class.java)
        assertEquals("654321", i.getStringExtra("device_code"))
        assertEquals(id, i.getIntExtra("request_id", 0))
        assertEquals("654321" to id, AppPrefs.peekPendingBind(app))
    }

    @Test
    fun updateChecksAndPackageIdentity() {
        val v = mineTab()
        assertTrue(v.tv(R.id.packageIdentityView).contains("包名：top.tormelor.kuaidui"))
        v.tap(R.id.btnCheckAppUpdate)
        // The app check reports up to date, while the band check reports a new version with an
        // update button.
        waitUntil("app dialog") { dialogText().contains("已是最新") }
        assertTrue(dialogText().contains("APP 当前版本无需更新"))
        v.tap(R.id.btnCheckWatchUpdate)
        waitUntil("band dialog") { dialogText().contains("手环有新版本") }
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text == "去更新")
    }

    @Test
    fun unbindReachesBandAndServer() {
        val t = login("alice")
        server.grantEntitlement("alice")
        ApiClient.bindDevice(t, "123456")
        AppPrefs.setWatchDeviceCode(app, "123456")
        // The wearable client's band stub records sent messages; it is cleared and marked
        // connected so the single unbind command can be read back.
        val band = WearClient.getInstance(app).band
        band.received.clear(); band.setConnected(true)
        val v = mineTab()
        // Tapping unbind opens a confirmation dialog, and its positive button must be pressed
        // before anything is sent.
        v.tap(R.id.btnUnbindWatch)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("unbind") { toast() == "已解绑" }
        // The command is JSON carrying cmd kd_unbind and the device code; unbinding also clears
        // the server binding and the stored code.
        val cmd = JSONObject(band.received.single())
        assertEquals("kd_unbind", cmd.getString("cmd"))
        assertEquals("123456", cmd.getString("device_code"))
        assertNull(server.bindingOf("alice"))
        assertEquals("", AppPrefs.watchDeviceCode(app))
    }
}
