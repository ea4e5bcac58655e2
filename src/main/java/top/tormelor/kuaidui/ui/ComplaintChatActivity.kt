/*
 * Shows one complaint's message thread and lets the user reply with text, an optional image, or
 * both. onCreate reads the id and title from the intent, wires the buttons and calls load, which
 * fetches the detail off the main thread and rebuilds the whole message list through addBubble.
 * The closed flag set by load governs whether the composer is shown, whether an image can be
 * picked and whether send does anything. A picked image is compressed into a data URL and held in
 * pendingImageB64 until a successful send or a long press on the preview clears it; a successful
 * send reloads the thread.
 */
package top.tormelor.kuaidui.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.databinding.ActivityComplaintChatBinding
import top.tormelor.kuaidui.net.ApiClient
import top.tormelor.kuaidui.net.SessionStore

class ComplaintChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityComplaintChatBinding
    /**
     * Stays 0 unless the intent supplies an id; load makes no request while it is 0 or negative.
     */
    private var complaintId = 0
    /**
     * False until the first load completes, so picking and sending are allowed before the status
     * is known.
     */
    private var closed = false
    /**
     * Compressed image as a data URL waiting to be sent; null means the next reply carries text
     * only.
     */
    private var pendingImageB64: String? = null

    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_TITLE = "title"
    }

    /**
     * A null uri means the picker was cancelled, so the current preview and pending image stay
     * unchanged.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        lifecycleScope.launch {
            try {
                // Decoding and compressing run on the IO dispatcher; any failure shows a toast and
                // keeps the previous pending image.
                val dataUrl = withContext(Dispatchers.IO) { compressImageToBase64(uri) }
                pendingImageB64 = dataUrl
                binding.previewImage.visibility = View.VISIBLE
                binding.previewImage.setImageURI(uri)
            } catch (e: Exception) {
                Toast.makeText(this@ComplaintChatActivity, e.message ?: "图片处理失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityComplaintChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        complaintId = intent.getIntExtra(EXTRA_ID, 0)
        binding.titleView.text = intent.getStringExtra(EXTRA_TITLE) ?: "投诉交流"
        binding.btnBack.setOnClickListener { finish() }
        binding.btnSend.setOnClickListener { send() }
        binding.btnImage.setOnClickListener {
            if (!closed) pickImage.launch("image/*")
        }
        binding.previewImage.setOnLongClickListener {
            clearPreview()
            true
        }
        load()
    }

    private fun clearPreview() {
        pendingImageB64 = null
        binding.previewImage.setImageDrawable(null)
        binding.previewImage.visibility = View.GONE
    }

    private fun load() {
        val token = SessionStore.token(this)
        // Without a token or a positive id, nothing is fetched and the list stays as inflated.
        if (token.isBlank() || complaintId <= 0) return
        lifecycleScope.launch {
            try {
                val detail = withContext(Dispatchers.IO) {
                    ApiClient.fetchComplaintDetail(token, complaintId)
                }
                binding.titleView.text = detail.title
                closed = detail.status == "closed"
                // A blank server label falls back to a local label chosen by the closed flag.
                binding.statusView.text = detail.statusLabel.ifBlank { if (closed) "已关闭" else "处理中" }
                binding.statusView.setTextColor(if (closed) 0xFF9E9E9E.toInt() else 0xFFE0E0E0.toInt())
                binding.composer.visibility = if (closed) View.GONE else View.VISIBLE
                binding.closedHint.visibility = if (closed) View.VISIBLE else View.GONE

                // Each load rebuilds the list from scratch, including the reload after every send,
                // so bubbles are never duplicated.
                binding.messagesBox.removeAllViews()
                if (detail.messages.isEmpty()) {
                    binding.messagesBox.addView(
                        TextView(this@ComplaintChatActivity).apply {
                            text = "暂无消息"
                            setTextColor(0xFFBBBBBB.toInt())
                            textSize = 13f
                            gravity = Gravity.CENTER
                            setPadding(0, 48, 0, 48)
                        }
                    )
                } else {
                    for (m in detail.messages) {
                        addBubble(m)
                    }
                }
                // Posted so the scroll happens after the new children have been laid out.
                binding.scroll.post {
                    binding.scroll.fullScroll(View.FOCUS_DOWN)
                }
            } catch (e: Exception) {
                // On failure the list is replaced by a single text view showing the exception
                // message.
                binding.messagesBox.removeAllViews()
                binding.messagesBox.addView(
                    TextView(this@ComplaintChatActivity).apply {
                        text = e.message
                        setTextColor(0xFFE0E0E0.toInt())
                    }
                )
            }
        }
    }

    private fun addBubble(m: ApiClient.ComplaintMessage) {
        // Only "user" gets the right-aligned "me" style; every other role shares the left-aligned
        // style.
        val roleUser = m.role == "user"
        val item = LayoutInflater.from(this)
            .inflate(R.layout.item_complaint_bubble, binding.messagesBox, false)
        val bubbleRoot = item.findViewById<LinearLayout>(R.id.bubbleRoot)
        val metaView = item.findViewById<TextView>(R.id.metaView)
        val bodyView = item.findViewById<TextView>(R.id.bodyView)
        val imageView = item.findViewById<ImageView>(R.id.imageView)
        // Unknown roles are shown by their raw role string.
        val who = when (m.role) {
            "user" -> "我"
            "author" -> "作者"
            "platform" -> "平台"
            else -> m.role
        }
        metaView.text = "$who · ${m.createdAt}"
        // The body is hidden when it is blank or exactly "[图片]", so an image-only message shows
        // just the image.
        bodyView.visibility = if (m.body.isBlank() || m.body == "[图片]") View.GONE else View.VISIBLE
        bodyView.text = m.body
        if (m.imageUrl.isNotBlank()) {
            imageView.visibility = View.VISIBLE
            // Coil fetches asynchronously and sets the image on the view when ready.
            Coil.imageLoader(imageView.context).enqueue(
                ImageRequest.Builder(imageView.context).data(m.imageUrl).target(imageView).build()
            )
        } else {
            imageView.visibility = View.GONE
        }
        bubbleRoot.setBackgroundResource(
            if (roleUser) R.drawable.bg_chat_bubble_me else R.drawable.bg_chat_bubble_other
        )
        // The cast requires bubbleRoot's parent in item_complaint_bubble to be a FrameLayout.
        val lp = bubbleRoot.layoutParams as FrameLayout.LayoutParams
        lp.gravity = if (roleUser) Gravity.END else Gravity.START
        bubbleRoot.layoutParams = lp
        binding.messagesBox.addView(item)
    }

    private fun send() {
        if (closed) return
        // Trimmed, so input of only spaces counts as empty.
        val text = binding.input.text?.toString()?.trim().orEmpty()
        val imageB64 = pendingImageB64
        // With neither text nor image, returns before the button is disabled.
        if (text.isEmpty() && imageB64.isNullOrBlank()) return
        val token = SessionStore.token(this)
        // Disabled for the duration of the request so repeated taps cannot send twice.
        binding.btnSend.isEnabled = false
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiClient.replyComplaint(token, complaintId, text, imageB64)
                }
                // Input and preview are cleared only after the server accepts the reply; on
                // failure both stay for a retry.
                binding.input.setText("")
                clearPreview()
                load()
            } catch (e: Exception) {
                Toast.makeText(this@ComplaintChatActivity, e.message, Toast.LENGTH_LONG).show()
            } finally {
                // load runs in its own coroutine, so closed still holds the value from the
                // previous load here.
                binding.btnSend.isEnabled = !closed
            }
        }
    }

    /**
     * 读取图片、按比例缩小后转为 data:image/jpeg;base64，总大小控制在约 2.5MB 以内。
     */
    private fun compressImageToBase64(uri: Uri): String {
        val input = contentResolver.openInputStream(uri)
            ?: throw RuntimeException("无法读取图片")
        var decoded = input.use { BitmapFactory.decodeStream(it) }
            ?: throw RuntimeException("图片解码失败")
        val maxSide = 1280
        val w = decoded.width
        val h = decoded.height
        // Example: 4000×3000 gives scale 0.32 and 1280×960; an 800×600 image gives scale 1 and is
        // left as is.
        val scale = min(1f, maxSide.toFloat() / max(w, h))
        val nw = max(1, (w * scale).toInt())
        val nh = max(1, (h * scale).toInt())
        if (scale < 1f) {
            val scaled = Bitmap.createScaledBitmap(decoded, nw, nh, true)
            // createScaledBitmap can return the same instance, so the source is recycled only when
            // a new bitmap was made.
            if (scaled != decoded) {
                decoded.recycle()
            }
            decoded = scaled
        }
        val maxBytes = 900_000
        // Quality drops in steps of 12 while the output exceeds 900,000 bytes: 78, 66, 54, 42,
        // then a last try at 30, since 42 still passes the check against 40.
        var quality = 78
        var baos = ByteArrayOutputStream()
        decoded.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        while (baos.size() > maxBytes && quality > 40) {
            baos.reset()
            quality -= 12
            decoded.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        }
        decoded.recycle()
        val jpeg = baos.toByteArray()
        // The 2.5 MB limit applies to the raw JPEG bytes; the Base64 text that is returned is
        // about a third larger.
        if (jpeg.size > 2_500_000) {
            throw RuntimeException("图片仍过大，请换一张")
        }
        // NO_WRAP keeps the encoded data on one line with no line breaks.
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)
    }
}
