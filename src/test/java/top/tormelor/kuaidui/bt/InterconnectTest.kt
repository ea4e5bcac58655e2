/*
 * Tests the band link through the test server and the wearable client's band object. The first
 * test buys and pays for points, uploads a teaching text, saves a device code and pushes the book
 * from TeachUploadActivity. It then checks that a teach pull from the band gets one kd_pack answer
 * carrying that device code and the saved pack. The second test checks that a pending auth request
 * produces a notification whose intent opens the bind flow with the request's code and id.
 */
package top.tormelor.kuaidui.bt

import android.Manifest
import android.app.NotificationManager
import android.view.ViewGroup
import android.widget.LinearLayout
import com.xiaomi.xms.wearable.ApiClient as WearClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.ui.TeachUploadActivity

class InterconnectTest : AppTest() {

    @Test
    fun bandPullIsAnsweredWithTeachImportPack() {
        val token = login()
        // The order is marked paid on the server, so the account has points before the upload.
        server.markPaid(ApiClient.buyPoints(token, "p30").outTradeNo)
        ApiClient.uploadTeachTxt(token, "9787111123456", "自编练习册", "", "", "", "", "a.txt", "第1题 A".toByteArray())
        AppPrefs.setWatchDeviceCode(app, "12345678")
        // This band records what the app sends and can deliver messages as if they came from the
        // band.
        val band = WearClient.getInstance(app).band
        band.setConnected(true)
        val a = launch(TeachUploadActivity::class.java)
        val mine = a.findViewById<LinearLayout>(R.id.mineList)
        // Once loaded, the first row of my books is a LinearLayout, and its third child is the
        // push control that gets clicked.
        waitUntil("my books") { mine.getChildAt(0) is LinearLayout }
        (mine.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        waitUntil("pushed") { toast()?.startsWith("已经同步器推送") == true }
        // The pack saved under teach must hold the uploaded raw text, and the answer below must
        // carry it unchanged.
        val pack = TransferOutbox.load(app, "teach")!!
        assertEquals("第1题 A", JSONObject(pack).getString("rawText"))

        // Earlier messages are cleared, so single() proves the pull gets exactly one answer.
        band.received.clear()
        band.deliverFromBand("""{"cmd":"kd_pull","kind":"teach"}""")
        val answer = JSONObject(band.received.single())
        assertEquals("kd_pack", answer.getString("cmd"))
        assertEquals("teach", answer.getString("kind"))
        assertEquals("12345678", answer.getString("device_code"))
        assertEquals(pack, answer.getString("data"))
    }

    @Test
    fun pollerPostsBindNotificationThatOpensBind() {
        // Posting notifications needs this runtime permission on Android 13 and later.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val id = server.addAuthRequest("87654321")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification comes from the app's own polling, so the test only waits for it.
        waitUntil("notification") { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        val open = shadowOf(n.contentIntent).savedIntent
        assertTrue(open.getBooleanExtra("open_bind", false))
        assertEquals("87654321", open.getStringExtra("device_code"))
        assertEquals(id, open.getIntExtra("request_id", 0))
    }
}
