/*
 * Lets a logged-in user upload a picked text file as a private study aid, list their own uploads,
 * and push one of them to a paired watch. onCreate wires the buttons, checks the session, then
 * starts refreshMeta and loadMine. Each network call runs on Dispatchers.IO inside lifecycleScope,
 * and views are updated back on the main thread. pickTxt fills fileBytes and fileName, which
 * doUpload reads later. A successful upload reruns refreshMeta and loadMine, and each listed row's
 * button hands its book to importToWatch.
 */
package top.tormelor.kuaidui.ui

import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.bt.InterconnectHub
import top.tormelor.kuaidui.bt.TransferOutbox
import top.tormelor.kuaidui.databinding.ActivityTeachUploadBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.SessionStore

class TeachUploadActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTeachUploadBinding
    /**
     * Holds the whole picked file in memory and stays null until a pick succeeds; doUpload rejects
     * both null and zero-length contents.
     */
    private var fileBytes: ByteArray? = null
    /**
     * Defaults to "answers.txt" and is replaced on every successful pick.
     */
    private var fileName: String = "answers.txt"

    /**
     * A null uri means the picker was dismissed, so the current file selection is left as it was.
     */
    private val pickTxt = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        try {
            contentResolver.openInputStream(uri)?.use { input ->
                fileBytes = input.readBytes()
            }
            // Keeps only the text after the last slash, so a segment like "primary:Docs/a.txt"
            // becomes "a.txt"; a segment with no slash is used whole.
            fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "answers.txt"
            // Shows 0 bytes when fileBytes is still null.
            binding.fileLabel.text = "已选：$fileName（${fileBytes?.size ?: 0} 字节）"
        } catch (ex: Exception) {
            Toast.makeText(this, "读取文件失败：${ex.message}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTeachUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnPickFile.setOnClickListener { pickTxt.launch("text/*") }
        binding.btnUpload.setOnClickListener { doUpload() }

        // The check runs after the layout and listeners are set, and the explicit return matters
        // because finish() does not stop onCreate, so without it refreshMeta and loadMine would
        // still fire their requests.
        if (!SessionStore.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        refreshMeta()
        loadMine()
    }

    private fun refreshMeta() {
        val token = SessionStore.token(this)
        lifecycleScope.launch {
            try {
                // The balance and per-upload cost arrive together in one response, so the hint is
                // only rewritten when both are available.
                val pt = withContext(Dispatchers.IO) { ApiClient.fetchPointsInfo(token) }
                binding.pointsHint.text = "当前 ${pt.balance} 点 · 每次上传消耗 ${pt.uploadCost} 点。自主上传仅自己可用，不可公布。"
            } catch (ex: Exception) {
                // On failure the hint keeps its previous text
            }
        }
    }

    private fun loadMine() {
        val token = SessionStore.token(this)
        lifecycleScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { ApiClient.myTeachUploads(token) }
                // Clearing first keeps repeated calls, such as the one after an upload, from
                // stacking duplicate rows.
                binding.mineList.removeAllViews()
                if (list.isEmpty()) {
                    val tv = TextView(this@TeachUploadActivity)
                    tv.text = "暂无私有教辅"
                    tv.setTextColor(getColor(R.color.text_secondary))
                    binding.mineList.addView(tv)
                    // Ends the coroutine once the empty-list placeholder is shown, so the
                    // row-building loop is skipped.
                    return@launch
                }
                for (b in list) {
                    val row = LinearLayout(this@TeachUploadActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        // Padding and the 12 margin below are raw pixel values, not dp.
                        setPadding(20, 16, 20, 16)
                        setBackgroundResource(R.drawable.bg_product_card)
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply { bottomMargin = 12 }
                    }
                    val nameView = TextView(this@TeachUploadActivity)
                    nameView.text = b.bookName
                    nameView.setTextColor(getColor(R.color.text))
                    nameView.textSize = 15f
                    row.addView(nameView)
                    val isbnView = TextView(this@TeachUploadActivity)
                    isbnView.text = "ISBN ${b.isbn} · 私有不可公布"
                    isbnView.setTextColor(getColor(R.color.text_secondary))
                    isbnView.textSize = 12f
                    row.addView(isbnView)
                    val importBtn = MaterialButton(this@TeachUploadActivity)
                    importBtn.text = "导入到手环"
                    // Each listener captures its own list item, so every button imports the book
                    // from its row.
                    importBtn.setOnClickListener { importToWatch(b) }
                    row.addView(importBtn)
                    binding.mineList.addView(row)
                }
            } catch (ex: Exception) {
                Toast.makeText(this@TeachUploadActivity, ex.message ?: "列表失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun doUpload() {
        val token = SessionStore.token(this)
        // Keeps only digits, so "978-7-111-12345-6" becomes "9787111123456"; input with no digits
        // ends up blank and fails the check below.
        val isbn = binding.inputIsbn.text?.toString().orEmpty().filter { it.isDigit() }
        val bookName = binding.inputName.text?.toString().orEmpty().trim()
        val bytes = fileBytes
        if (isbn.isBlank() || bookName.isBlank()) {
            Toast.makeText(this, "请填写 ISBN 与书名", Toast.LENGTH_SHORT).show()
            return
        }
        if (bytes == null || bytes.isEmpty()) {
            Toast.makeText(this, "请选择 TXT 文件", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled while the request is in flight to block repeat taps; the finally block
        // re-enables it after success or failure.
        binding.btnUpload.isEnabled = false
        lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    // Grade and subject are sent untrimmed and may be empty; both are read from
                    // the views inside the IO block.
                    ApiClient.uploadTeachTxt(
                        token,
                        isbn,
                        bookName,
                        binding.inputGrade.text?.toString().orEmpty(),
                        binding.inputSubject.text?.toString().orEmpty(),
                        "",
                        "",
                        fileName,
                        bytes,
                    )
                }
                Toast.makeText(
                    this@TeachUploadActivity,
                    "上传成功，剩余 ${res.balance} 点\n${res.hint}",
                    Toast.LENGTH_LONG,
                ).show()
                // Both reloads run as separate coroutines, so the new balance and the refreshed
                // list can appear in either order.
                refreshMeta()
                loadMine()
            } catch (ex: Exception) {
                Toast.makeText(this@TeachUploadActivity, ex.message ?: "上传失败", Toast.LENGTH_LONG).show()
            } finally {
                binding.btnUpload.isEnabled = true
            }
        }
    }

    private fun importToWatch(b: ApiClient.UserTeachBook) {
        val token = SessionStore.token(this)
        val code = AppPrefs.watchDeviceCode(this)
        // Any stored device code shorter than four characters, including an empty one, stops the
        // import before a network call is made.
        if (code.length < 4) {
            Toast.makeText(this, "请先在「我的」填写手环设备码", Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch {
            try {
                val json = withContext(Dispatchers.IO) {
                    ApiClient.fetchTeachPack(b.isbn, token, b.id)
                }
                // The pack is stored under "teach" and the hub is started before the watch is
                // notified, so the same JSON is already saved when the pull request goes out.
                TransferOutbox.save(this@TeachUploadActivity, "teach", json)
                InterconnectHub.start(this@TeachUploadActivity)
                InterconnectHub.notifyWatchPull(code, json, "teach", null)
                Toast.makeText(
                    this@TeachUploadActivity,
                    "已经同步器推送，请在手环「导入/已导入」点立即拉取",
                    Toast.LENGTH_LONG,
                ).show()
            } catch (ex: Exception) {
                Toast.makeText(this@TeachUploadActivity, ex.message ?: "导入失败", Toast.LENGTH_LONG).show()
            }
        }
    }
}
