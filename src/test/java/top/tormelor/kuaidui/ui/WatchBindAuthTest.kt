/*
 * Tests the band-binding authorisation screen opened for a pending request. When an entitled user
 * authorises, the device code is bound on the server and stored locally, the request is marked
 * done and the stored pending bind is cleared. An unentitled user is refused with a dialog and the
 * request stays pending. Rejecting then marks it rejected and clears the same local state.
 */
package top.tormelor.kuaidui.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.net.AppPrefs

class WatchBindAuthTest : AppTest() {

    /** A pending request from the band, stored as MainActivity stores it, and its screen. */
    private fun request(code: String): Pair<WatchBindAuthActivity, Int> {
        // The server assigns the request id, and the same code and id go to both AppPrefs and the
        // intent extras, so the screen and the stored pending bind refer to one request.
        val id = server.addAuthRequest(code)
        AppPrefs.setPendingBind(app, code, id)
        val i = Intent(app, WatchBindAuthActivity::class.java).putExtra("device_code", code).putExtra("request_id", id)
        return launch(WatchBindAuthActivity::class.java, i) to id
    }

    @Test
    fun authoriseBindsStoresConsumesAndClears() {
        login("alice")
        server.grantEntitlement("alice")
        val (act, id) = request("654321")
        assertEquals("654321", act.text(R.id.bindCode))
        act.findViewById<View>(R.id.btnAuthorize).performClick()
        waitUntil("finished") { act.isFinishing }
        assertEquals("654321", server.bindingOf("alice"))
        assertEquals("654321", AppPrefs.watchDeviceCode(app))
        assertEquals("done", server.authRequestStatus(id))
        assertNull(AppPrefs.peekPendingBind(app))
        assertEquals("已授权绑定手环 654321", toast())
    }

    @Test
    fun unentitledIsDeniedThenRejectConsumes() {
        login("bob")
        val (act, id) = request("654321")
        act.findViewById<View>(R.id.btnAuthorize).performClick()
        waitUntil("denied") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("去官方下单", (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("未登录或未授权，无法绑定", act.text(R.id.bindMsg))
        assertNull(server.bindingOf("bob"))
        assertEquals("pending", server.authRequestStatus(id))
        // The screen stays open after a denial, so the user can still reject the request.
        assertFalse(act.isFinishing)

        act.findViewById<View>(R.id.btnReject).performClick()
        waitUntil("finished") { act.isFinishing }
        assertEquals("rejected", server.authRequestStatus(id))
        assertNull(AppPrefs.peekPendingBind(app))
        // Rejecting leaves no device code stored: watchDeviceCode is empty rather than null.
        assertTrue(AppPrefs.watchDeviceCode(app).isEmpty())
    }
}
