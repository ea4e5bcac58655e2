/*
 * Shows the signed-in user's complaints as cards built in code, and lets the user file a new
 * complaint through a dialog. onCreate wires the back and new buttons and loads the list, and
 * onResume loads it again, so the list is refreshed each time the screen returns to the
 * foreground. Both loading and creating read the token from SessionStore, run the network call on
 * the IO dispatcher inside lifecycleScope, and then update views back on the main thread. Each
 * card, and each successful creation, opens ComplaintChatActivity with the complaint id and title
 * as extras.
 */
package top.tormelor.kuaidui.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.databinding.ActivityComplaintsBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.SessionStore

/** 投诉中心：列出投诉并可新建投诉 */
class ComplaintsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or load can use it.
     */
    private lateinit var binding: ActivityComplaintsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityComplaintsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        binding.btnNew.setOnClickListener { createComplaint() }
        load()
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    /**
     * With a blank token this only shows the login hint and leaves any cards already in listBox
     * untouched.
     */
    private fun load() {
        val token = SessionStore.token(this)
        if (token.isBlank()) {
            binding.hintView.text = "请先登录"
            return
        }
        lifecycleScope.launch {
            try {
                // The fetch runs on IO, and the coroutine resumes on the main thread so the view
                // updates below are allowed.
                val list = withContext(Dispatchers.IO) { ApiClient.fetchComplaints(token) }
                // Clearing first keeps repeated loads from stacking duplicate cards. It happens
                // only after a successful fetch, so a failed load keeps the previous cards.
                binding.listBox.removeAllViews()
                binding.hintView.text = "共 ${list.size} 条投诉 · 将同步到大后台处理"
                for (item in list) {
                    // A non-blank server label wins. Otherwise status "closed" gives the closed
                    // text, and any other status, including an empty one, gives the in-progress
                    // text.
                    val st = if (item.statusLabel.isBlank()) {
                        if (item.status == "closed") "已关闭" else "处理中"
                    } else item.statusLabel
                    val card = LinearLayout(this@ComplaintsActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setBackgroundResource(R.drawable.bg_complaint_card)
                        // Padding and margin are raw pixels, not dp.
                        setPadding(28, 24, 28, 20)
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply { bottomMargin = 16 }
                    }
                    val title = TextView(this@ComplaintsActivity).apply {
                        text = "#${item.id}  ${item.title}"
                        setTextColor(0xFFFFFFFF.toInt())
                        textSize = 15f
                        setTypeface(typeface, android.graphics.Typeface.BOLD)
                    }
                    val meta = TextView(this@ComplaintsActivity).apply {
                        text = "$st · ${item.createdAt}"
                        // Closed complaints use dimmer grey text than open ones.
                        setTextColor(if (item.status == "closed") 0xFF9E9E9E.toInt() else 0xFFE0E0E0.toInt())
                        textSize = 12f
                        setPadding(0, 8, 0, 12)
                    }
                    val btn = Button(this@ComplaintsActivity).apply {
                        // Both labels open the same chat screen; only the wording differs.
                        text = if (item.status == "closed") "查看（已关闭）" else "进入交流"
                        setOnClickListener {
                            startActivity(
                                Intent(this@ComplaintsActivity, ComplaintChatActivity::class.java)
                                    .putExtra(ComplaintChatActivity.EXTRA_ID, item.id)
                                    .putExtra(ComplaintChatActivity.EXTRA_TITLE, item.title),
                            )
                        }
                    }
                    card.addView(title)
                    card.addView(meta)
                    card.addView(btn)
                    binding.listBox.addView(card)
                }
            } catch (e: Exception) {
                // Any failure replaces the hint with the exception message.
                binding.hintView.text = e.message
            }
        }
    }

    /**
     * Builds the title and body inputs in code and wraps them in a vertical layout used as the
     * dialog's view.
     */
    private fun createComplaint() {
        val titleEt = EditText(this).apply { hint = "标题" }
        val bodyEt = EditText(this).apply {
            hint = "请写清楚投诉内容"
            minLines = 4
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 16, 40, 0)
            addView(titleEt)
            addView(bodyEt)
        }
        AlertDialog.Builder(this)
            .setTitle("新建投诉")
            .setMessage("提交后将同步到大后台，可与平台交流。作者需申请并由平台同意后才能参与辩论。")
            .setView(wrap)
            .setPositiveButton("提交") { _, _ ->
                val t = titleEt.text?.toString()?.trim().orEmpty()
                val b = bodyEt.text?.toString()?.trim().orEmpty()
                // Lengths are checked after trimming. For example, a title of "  a " trims to "a",
                // length 1, and is rejected. The title needs at least 2 characters and the body at
                // least 4.
                if (t.length < 2 || b.length < 4) {
                    Toast.makeText(this, "请填写完整", Toast.LENGTH_SHORT).show()
                    // The dialog still closes, because AlertDialog dismisses after its button
                    // listener runs, so the typed text is not kept.
                    return@setPositiveButton
                }
                // The token is read when the user submits, not when the dialog opens.
                val token = SessionStore.token(this)
                lifecycleScope.launch {
                    try {
                        val id = withContext(Dispatchers.IO) {
                            ApiClient.createComplaint(token, t, b)
                        }
                        // The id returned by the server is shown and then passed to the chat
                        // screen; this list refreshes through onResume when the user comes back.
                        Toast.makeText(this@ComplaintsActivity, "已提交 #$id", Toast.LENGTH_LONG).show()
                        startActivity(
                            Intent(this@ComplaintsActivity, ComplaintChatActivity::class.java)
                                .putExtra(ComplaintChatActivity.EXTRA_ID, id)
                                .putExtra(ComplaintChatActivity.EXTRA_TITLE, t),
                        )
                    } catch (e: Exception) {
                        // Failures appear only as a toast, since the dialog has already closed.
                        Toast.makeText(this@ComplaintsActivity, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
