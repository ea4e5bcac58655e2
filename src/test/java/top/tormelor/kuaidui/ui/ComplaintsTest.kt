/*
 * Drives the complaint screens end to end under Robolectric against the test server. The create
 * helper taps the new-complaint button and fills the dialog's two text fields in layout order. It
 * then confirms and drains the main looper, so that work posted by the click has run before the
 * caller asserts. One test goes from an empty list, through a refused title, to a submitted
 * complaint, its card in a fresh list and its first chat message. The other replies with text and
 * then a picked image, closes the complaint on the server, and checks that the reopened chat swaps
 * the composer for the closed hint.
 */
package top.tormelor.kuaidui.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.net.ApiClient

class ComplaintsTest : AppTest() {

    /**
     * Depth-first walk that collects every EditText under v in child order; create depends on that
     * order, taking the first field as title and the second as body.
     */
    private fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun create(a: Activity, title: String, body: String) {
        a.findViewById<View>(R.id.btnNew).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Destructuring reads elements 0 and 1 of the list, so the dialog must hold at least two
        // edit fields, otherwise this throws IndexOutOfBoundsException.
        val (t, b) = edits(d.window!!.decorView)
        t.setText(title)
        b.setText(body)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Draining the main looper makes the toast or activity start queued by the positive button
        // visible to the caller.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun createListAndOpen() {
        login()
        var a = launch(ComplaintsActivity::class.java)
        waitUntil("empty list") { a.text(R.id.hintView).startsWith("共 0 条投诉") }
        // A one-character title with a valid body must produce the incomplete-form toast.
        create(a, "错", "第3题答案与原书不符")
        assertEquals("请填写完整", toast())
        create(a, "资源有误", "第3题答案与原书不符")
        var chat: Intent? = null
        // The chat screen is started on success, and the id it carries is the complaint number
        // that both the toast and the list card must show.
        waitUntil("chat opened") { chat = nextStarted(); chat != null }
        val id = chat!!.getIntExtra(ComplaintChatActivity.EXTRA_ID, 0)
        assertEquals("已提交 #$id", toast())
        assertEquals(ComplaintChatActivity::class.java.name, chat!!.component!!.className)

        // A fresh launch reloads the list, which must now hold exactly this one card.
        a = launch(ComplaintsActivity::class.java)
        val list = a.findViewById<LinearLayout>(R.id.listBox)
        waitUntil("listed") { list.childCount == 1 }
        // Card children by position: 0 holds the number and title, 1 the status line, 2 the
        // control that opens the chat.
        val card = list.getChildAt(0) as ViewGroup
        assertEquals("#$id  资源有误", (card.getChildAt(0) as TextView).text.toString())
        assertTrue((card.getChildAt(1) as TextView).text.startsWith("处理中 · "))
        card.getChildAt(2).performClick()
        val open = nextStarted()!!
        assertEquals(id, open.getIntExtra(ComplaintChatActivity.EXTRA_ID, 0))
        // Robolectric only records started activities, so the captured intent is launched by hand
        // to reach the chat screen.
        val c = launch(ComplaintChatActivity::class.java, open)
        val box = c.findViewById<LinearLayout>(R.id.messagesBox)
        waitUntil("first message") { box.childCount == 1 }
        assertEquals("第3题答案与原书不符", box.getChildAt(0).findViewById<TextView>(R.id.bodyView).text.toString())
    }

    @Test
    fun replyWithTextAndImageThenClosedHidesComposer() {
        val token = login()
        // The complaint is created through the API, so this test starts at a chat that holds one
        // message.
        val id = ApiClient.createComplaint(token, "资源有误", "第3题答案与原书不符")
        val open = Intent(app, ComplaintChatActivity::class.java).putExtra(ComplaintChatActivity.EXTRA_ID, id)
        val c = launch(ComplaintChatActivity::class.java, open)
        val box = c.findViewById<LinearLayout>(R.id.messagesBox)
        waitUntil("first message") { box.childCount == 1 }
        assertEquals("资源有误", c.text(R.id.titleView))
        assertEquals(View.VISIBLE, c.findViewById<View>(R.id.composer).visibility)

        c.findViewById<EditText>(R.id.input).setText("请尽快处理")
        c.findViewById<View>(R.id.btnSend).performClick()
        waitUntil("text reply") { box.childCount == 2 }
        assertEquals("请尽快处理", box.getChildAt(1).findViewById<TextView>(R.id.bodyView).text.toString())
        // A successful text send must also clear the input field.
        assertEquals("", c.text(R.id.input))

        // A 64x48 PNG encoded with javax.imageio stands as the picked picture, and its size is
        // checked again after upload.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        val shot = Uri.parse("content://picker.example/shot.png")
        // The shadow content resolver serves those bytes for the content URI, so the activity can
        // read the picker result.
        shadowOf(c.contentResolver).registerInputStreamSupplier(shot) { ByteArrayInputStream(png.toByteArray()) }
        c.findViewById<View>(R.id.btnImage).performClick()
        val req = shadowOf(c).nextStartedActivityForResult.intent
        assertEquals("image/*", req.type)
        shadowOf(c).receiveResult(req, Activity.RESULT_OK, Intent().setData(shot))
        val preview = c.findViewById<View>(R.id.previewImage)
        waitUntil("preview") { preview.visibility == View.VISIBLE }
        c.findViewById<View>(R.id.btnSend).performClick()
        waitUntil("image reply") { box.childCount == 3 }
        val bubble = box.getChildAt(2)
        // An image message hides its text body and shows the image view, and sending also hides
        // the preview.
        assertEquals(View.GONE, bubble.findViewById<View>(R.id.bodyView).visibility)
        assertEquals(View.VISIBLE, bubble.findViewById<View>(R.id.imageView).visibility)
        assertEquals(View.GONE, preview.visibility)
        // Index 2 is the third message (opening text, text reply, then image); downloading and
        // decoding its URL proves the server kept the 64x48 size.
        val sent = ImageIO.read(URL(ApiClient.fetchComplaintDetail(token, id).messages[2].imageUrl))
        assertEquals(64 to 48, sent.width to sent.height)

        // After a server-side close, a new launch must read the closed status and show the closed
        // hint instead of the composer.
        server.closeComplaint(id)
        val closed = launch(ComplaintChatActivity::class.java, open)
        waitUntil("closed") { closed.text(R.id.statusView) == "已关闭" }
        assertEquals(View.GONE, closed.findViewById<View>(R.id.composer).visibility)
        assertEquals(View.VISIBLE, closed.findViewById<View>(R.id.closedHint).visibility)
    }
}
