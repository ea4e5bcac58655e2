/*
 * Checks the entitlement gate's three outcomes: logged out, logged in without a grant, and a
 * granted user whose cached result outlives the server but not a logout. The texts helper reads
 * dialog contents from shown TextViews only. clickAndOpened presses a dialog button, drains the
 * main looper and returns the data URI of the ACTION_VIEW intent that the press started.
 */
package top.tormelor.kuaidui.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.SessionStore

class EntitlementGateTest : AppTest() {

    private fun Dialog.texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // isShown skips hidden views, so dialog parts left gone contribute no text.
            if (v is TextView && v.isShown) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(window!!.decorView)
        return out
    }

    private fun clickAndOpened(d: AlertDialog, which: Int): String? {
        d.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = nextStarted()
        // Every gate button tested here must open a view intent; if nothing was started, this
        // assert fails on the null action.
        assertEquals(Intent.ACTION_VIEW, next?.action)
        return next?.dataString
    }

    @Test
    fun loggedOutGetsLoginNeededDialog() {
        val orders = launch(MyOrdersActivity::class.java)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.isShowing)
        val texts = d.texts()
        assertTrue(texts.toString(), "需要登录" in texts && "请先登录 CMT 社区账号后再使用在线功能与扫描手环。" in texts)
        // The screen behind the dialog also shows the deny message in its hint.
        assertEquals(EntitlementGate.DENY_MSG, orders.text(R.id.hintView))
        assertEquals(EntitlementGate.PLATFORM_URL, clickAndOpened(d, DialogInterface.BUTTON_NEUTRAL))
    }

    @Test
    fun unentitledUserGetsDeniedDialog() {
        login("alice")
        val bind = launch(WatchBindAuthActivity::class.java,
            Intent(app, WatchBindAuthActivity::class.java).putExtra("device_code", "123456"))
        // Authorising a band binding is the gated action here; it must be refused and leave alice
        // with no binding on the server.
        bind.findViewById<View>(R.id.btnAuthorize).performClick()
        waitUntil("denied") { bind.text(R.id.bindMsg) == "未登录或未授权，无法绑定" }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val texts = d.texts()
        assertTrue(texts.toString(), "⚠ 未授权 / 疑似盗版激活码" in texts && EntitlementGate.DENY_MSG in texts)
        // The check is stored as done with ownership false, which tells a definite denial apart
        // from an unchecked state.
        assertTrue(AppPrefs.isCmtEntitlementChecked(app))
        assertFalse(AppPrefs.isCmtResourceOwned(app))
        assertNull(server.bindingOf("alice"))
        assertEquals(EntitlementGate.BUY_URL, clickAndOpened(d, DialogInterface.BUTTON_POSITIVE))
    }

    @Test
    fun grantSurvivesOfflineButNotLogout() {
        login("alice")
        server.grantEntitlement("alice")
        assertTrue(runBlocking { EntitlementGate.refresh(app) })
        // With the server stopped, refresh must still return true from the stored grant.
        server.stop()
        assertTrue(runBlocking { EntitlementGate.refresh(app) })
        // Clearing the session must make refresh return false and reset both stored flags.
        SessionStore.clear(app)
        assertFalse(runBlocking { EntitlementGate.refresh(app) })
        assertFalse(AppPrefs.isCmtEntitlementChecked(app) || AppPrefs.isCmtResourceOwned(app))
    }
}
