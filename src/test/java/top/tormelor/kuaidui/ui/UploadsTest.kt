/*
 * Exercises the teaching-aid and essay upload screens end to end. Each upload is refused in turn
 * for missing fields, a missing TXT file and too few points, then succeeds once a p30 points order
 * is paid. The new item then appears in the screen's own list. pick() answers the screen's file
 * request with a temporary file, and upload() presses the button and waits for a toast prefix. The
 * essay test also imports its item and checks that the pack reaches both TransferOutbox and the
 * band.
 */
package top.tormelor.kuaidui.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.xms.wearable.ApiClient as WearClient
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.bt.TransferOutbox
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs

class UploadsTest : AppTest() {

    /** Picks a TXT file through the screen's own GetContent launcher, answered with a file:// Uri. */
    private fun pick(a: Activity, text: String) {
        val f = File.createTempFile("pick", ".txt").apply { writeText(text); deleteOnExit() }
        a.findViewById<View>(R.id.btnPickFile).performClick()
        val req = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, req.action)
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // The label counts UTF-8 bytes, not characters: the teaching-aid text below is 11
        // characters but 19 bytes, since each Chinese character takes 3.
        assertEquals("已选：${f.name}（${text.toByteArray().size} 字节）", a.text(R.id.fileLabel))
    }

    private fun upload(a: Activity, expect: String) {
        a.findViewById<View>(R.id.btnUpload).performClick()
        // Toasts are matched by prefix, so an expected text may stop before the numbers or hints
        // that follow it.
        waitUntil(expect) { toast()?.startsWith(expect) == true }
    }

    private fun rowText(list: LinearLayout, i: Int, child: Int) =
        ((list.getChildAt(i) as ViewGroup).getChildAt(child) as TextView).text.toString()

    @Test
    fun teachUploadRefusesThenChargesAndLists() {
        val token = login()
        val a = launch(TeachUploadActivity::class.java)
        val mine = a.findViewById<LinearLayout>(R.id.mineList)
        waitUntil("empty list") { mine.childCount == 1 && (mine.getChildAt(0) as? TextView)?.text == "暂无私有教辅" }
        a.findViewById<EditText>(R.id.inputIsbn).setText("978-7-111-12345-6")
        // The refusals come in a fixed order: ISBN and name, then the file, then points. Filling
        // one field at a time therefore walks through each message.
        upload(a, "请填写 ISBN 与书名")
        a.findViewById<EditText>(R.id.inputName).setText("自编练习册")
        upload(a, "请选择 TXT 文件")
        pick(a, "第1题 A\n第2题 C")
        upload(a, "点数不足：上传需 10 点，当前 0 点")

        server.markPaid(ApiClient.buyPoints(token, "p30").outTradeNo)
        // An empty balance of 0 falls short of the 10 an upload costs. After the p30 order is
        // paid, the upload leaves 20, so the package added 30 (30 - 10 = 20).
        upload(a, "上传成功，剩余 20 点")
        waitUntil("listed") { mine.getChildAt(0) is LinearLayout }
        assertEquals("自编练习册", rowText(mine, 0, 0))
        // The ISBN typed with hyphens is listed without them.
        assertEquals("ISBN 9787111123456 · 私有不可公布", rowText(mine, 0, 1))
        waitUntil("balance") { a.text(R.id.pointsHint).startsWith("当前 20 点") }
        assertEquals(20, server.balance("alice"))
    }

    @Test
    fun essayUploadChargesListsAndImportSavesPackForPull() {
        val token = login()
        AppPrefs.setWatchDeviceCode(app, "12345678")
        val band = WearClient.getInstance(app).band
        band.received.clear()
        band.setConnected(true)
        val a = launch(EssayUploadActivity::class.java)
        val mine = a.findViewById<LinearLayout>(R.id.mineList)
        // The one child before any upload is the empty-list row.
        waitUntil("empty list") { mine.childCount == 1 }
        upload(a, "请填写标题")
        a.findViewById<EditText>(R.id.inputTitle).setText("我的妈妈")
        upload(a, "请选择 TXT 文件")
        pick(a, "妈妈每天早上为我做早饭。")
        upload(a, "点数不足")

        server.markPaid(ApiClient.buyPoints(token, "p30").outTradeNo)
        a.findViewById<EditText>(R.id.inputCategory).setText("记叙文")
        upload(a, "上传成功，剩余 20 点\n作文仅自己可用")
        waitUntil("listed") { mine.getChildAt(0) is LinearLayout }
        assertEquals("我的妈妈", rowText(mine, 0, 0))
        assertEquals("记叙文 · 私有不可公布", rowText(mine, 0, 1))

        (mine.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        waitUntil("pushed") { toast()?.startsWith("已经同步器推送") == true }
        val pack = TransferOutbox.load(app, "essay")!!
        assertEquals("妈妈每天早上为我做早饭。", JSONObject(pack).getString("content"))
        // single() means the whole essay pack went out as one kd_pack message, whose data is
        // exactly the saved pack.
        val msg = JSONObject(band.received.single())
        assertEquals("kd_pack", msg.getString("cmd"))
        assertEquals("essay", msg.getString("kind"))
        assertEquals(pack, msg.getString("data"))
    }
}
