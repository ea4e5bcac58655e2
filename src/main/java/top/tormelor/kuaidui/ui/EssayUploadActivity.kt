/*
 * Lets a logged-in user pick a text file, upload it with a title and category as a private essay,
 * list their own essays, and push a chosen essay to the watch through the sync hub. The picker
 * callback fills fileBytes and fileName, and doUpload later reads them. A successful upload
 * reloads both the points hint and the essay list. Each network call runs on Dispatchers.IO inside
 * lifecycleScope, so views are only touched back on the main thread and the work ends with the
 * activity.
 */
package top.tormelor.kuaidui.ui

import android.os.Bundle
import android.view.ViewGroup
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
import top.tormelor.kuaidui.databinding.ActivityEssayUploadBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.SessionStore

/**
 * 作文库上传（手机端），上传后可经同步器导入手环。
 */
class EssayUploadActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; the picker callback and every coroutine write to it, so none of them
     * may run before setContentView.
     */
    private lateinit var binding: ActivityEssayUploadBinding
    /**
     * Stays null until a pick succeeds, and doUpload refuses to run while it is null or empty.
     */
    private var fileBytes: ByteArray? = null
    private var fileName: String = "essay.txt"

    /**
     * Registered as a field initializer because the launcher must exist before the activity
     * starts; a null uri means the user cancelled, and nothing changes.
     */
    private val pickTxt = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            // If the stream cannot be opened, openInputStream yields null and the bytes from an
            // earlier pick remain.
            contentResolver.openInputStream(uri)?.use { input -> fileBytes = input.readBytes() }
            // For a segment like "docs/note.txt" this gives "note.txt"; a segment with no slash is
            // kept whole.
            fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "essay.txt"
            binding.fileLabel.text = "已选：$fileName（${fileBytes?.size ?: 0} 字节）"
        } catch (e: Exception) {
            Toast.makeText(this, "读取文件失败：${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEssayUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        // Restricts the picker to text MIME types, which matches the TXT upload.
        binding.btnPickFile.setOnClickListener { pickTxt.launch("text/*") }
        binding.btnUpload.setOnClickListener { doUpload() }
        // The listeners are set before this check, but finish plus return skips both loads when
        // there is no session.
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
                val info = withContext(Dispatchers.IO) { ApiClient.fetchPointsInfo(token) }
                // Built only after both values arrive, so a failed fetch leaves the layout's
                // original hint untouched.
                binding.pointsHint.text = "当前 ${info.balance} 点 · 每次上传消耗 ${info.uploadCost} 点。" +
                    "作文仅自己可用，不可公布。手环不联网，只走同步器。"
            } catch (e: Exception) {
                // 积分信息获取失败时保持原提示
            }
        }
    }

    private fun loadMine() {
        val token = SessionStore.token(this)
        lifecycleScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { ApiClient.myEssays(token) }
                // Clearing first keeps repeated calls, such as the reload after an upload, from
                // stacking duplicate rows.
                binding.mineList.removeAllViews()
                if (list.isEmpty()) {
                    binding.mineList.addView(TextView(this@EssayUploadActivity).apply {
                        text = "暂无私有作文"
                        setTextColor(getColor(R.color.text_secondary))
                    })
                    // Ends only this coroutine, after the single placeholder row has been added.
                    return@launch
                }
                for (essay in list) {
                    val row = LinearLayout(this@EssayUploadActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        // These values are raw pixels, not dp, so the visual size varies with
                        // screen density.
                        setPadding(20, 16, 20, 16)
                        setBackgroundResource(R.drawable.bg_product_card)
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { bottomMargin = 12 }
                    }
                    row.addView(TextView(this@EssayUploadActivity).apply {
                        text = essay.title
                        setTextColor(getColor(R.color.text))
                        textSize = 15f
                    })
                    row.addView(TextView(this@EssayUploadActivity).apply {
                        text = "${essay.category} · 私有不可公布"
                        setTextColor(getColor(R.color.text_secondary))
                        textSize = 12f
                    })
                    row.addView(MaterialButton(this@EssayUploadActivity).apply {
                        text = "导入到手环"
                        // Each button captures its own essay, so a tap imports that row's entry.
                        setOnClickListener { importToWatch(essay) }
                    })
                    binding.mineList.addView(row)
                }
            } catch (e: Exception) {
                Toast.makeText(this@EssayUploadActivity, e.message ?: "列表失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun doUpload() {
        val token = SessionStore.token(this)
        // A null field or whitespace-only text becomes empty, which then fails the blank check
        // below.
        val title = binding.inputTitle.text?.toString()?.trim().orEmpty()
        val bytes = fileBytes
        if (title.isBlank()) { Toast.makeText(this, "请填写标题", Toast.LENGTH_SHORT).show(); return }
        if (bytes == null || bytes.isEmpty()) { Toast.makeText(this, "请选择 TXT 文件", Toast.LENGTH_SHORT).show(); return }
        // Disabling blocks a second concurrent upload; the finally block re-enables it on success
        // and on failure alike.
        binding.btnUpload.isEnabled = false
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    ApiClient.uploadEssayTxt(
                        token, title, binding.inputCategory.text?.toString().orEmpty(), fileName, bytes
                    )
                }
                // Only the second and third parts of the result are shown, as the remaining points
                // and a server message.
                Toast.makeText(
                    this@EssayUploadActivity,
                    "上传成功，剩余 ${result.second} 点\n${result.third}",
                    Toast.LENGTH_LONG
                ).show()
                refreshMeta()
                loadMine()
            } catch (e: Exception) {
                Toast.makeText(this@EssayUploadActivity, e.message ?: "上传失败", Toast.LENGTH_LONG).show()
            } finally {
                binding.btnUpload.isEnabled = true
            }
        }
    }

    private fun importToWatch(essay: ApiClient.UserEssay) {
        val token = SessionStore.token(this)
        val code = AppPrefs.watchDeviceCode(this)
        // A device code shorter than 4 characters, including an empty one, stops the import before
        // any network call.
        if (code.length < 4) {
            Toast.makeText(this, "请先在「我的」填写手环设备码", Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch {
            try {
                // The pack is fetched first so that a network failure stops the import before
                // anything is saved or pushed.
                val pack = withContext(Dispatchers.IO) { ApiClient.fetchEssayPack(essay.id, token) }
                // The pack is saved to the outbox under the "essay" kind before the hub starts and
                // the watch is told to pull it.
                TransferOutbox.save(this@EssayUploadActivity, "essay", pack)
                InterconnectHub.start(this@EssayUploadActivity)
                InterconnectHub.notifyWatchPull(code, pack, "essay", null)
                Toast.makeText(this@EssayUploadActivity, "已经同步器推送，请在手环作文/快问中查看（手环不联网）", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@EssayUploadActivity, e.message ?: "导入失败", Toast.LENGTH_LONG).show()
            }
        }
    }
}
