/*
 * Links the phone to the first connected band through the wearable SDK client and exchanges UTF-8
 * JSON messages with it. start caches the client and queries the band once. Every public call then
 * goes through withNode, which asks again for connected nodes, caches the first one and attaches
 * fromBand to it once, and only then runs its block. Packs are cut by split into numbered kd_pack
 * messages that sendAll sends one at a time, followed by a notification on the band. A separate
 * loop on the main Handler and one daemon thread polls pending authorization requests and notifies
 * each request once.
 */
package top.tormelor.kuaidui.bt

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.xiaomi.xms.wearable.IWearableInterface
import com.xiaomi.xms.wearable.Status
import com.xiaomi.xms.wearable.message.IMessageCallback
import com.xiaomi.xms.wearable.message.IMessageListener
import com.xiaomi.xms.wearable.node.INodeCallback
import com.xiaomi.xms.wearable.node.IWearAppLaunchedCallback
import com.xiaomi.xms.wearable.node.Node
import com.xiaomi.xms.wearable.notify.NotifyApi
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.ui.MainActivity
import top.tormelor.kuaidui.ui.pullAuthPending
import java.util.concurrent.Executors

/**
 * 手机互联：经穿戴 SDK 与已连接的手环收发 JSON 指令（cmd 字段 + 数据）。
 * 资源包超过一条消息时分片发送（kind/index/count/data），手环按 index 拼回；
 * 手环的拉取请求由 TransferOutbox 应答；另轮询设备绑定授权申请并发通知。
 * 回调可能在任意线程到达。
 */
object InterconnectHub {
    /**
     * The limit counts UTF-16 chars of pack JSON per message, not bytes; the JSON envelope comes
     * on top of it.
     */
    private const val CHUNK = 1800
    private const val POLL_MS = 5_000L
    private const val CHANNEL = "kd_bind_auth"
    private const val WATCH_APP_PATH = "/"

    private val main = Handler(Looper.getMainLooper())
    /**
     * One daemon thread runs the blocking network poll, so the main thread never waits on it.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "kd-auth-poll").apply { isDaemon = true } }
    /**
     * Holds requestId:code keys already notified. onAuthRequest reads and adds them on the main
     * thread, and start empties the set.
     */
    private val seen = HashSet<String>()

    /**
     * Application context set by start. While it is null, fromBand and onAuthRequest do nothing.
     */
    @Volatile private var app: Context? = null
    @Volatile private var notifyApi: NotifyApi? = null
    @Volatile private var wear: IWearableInterface? = null
    @Volatile private var node: Node? = null
    /**
     * Node id that fromBand was last attached to; null lets listen attach again.
     */
    @Volatile private var listeningOn: String? = null
    /**
     * Guards startAuthPoller so that only one poll chain is started.
     */
    private var polling = false

    private val fromBand = object : IMessageListener.Stub() {
        override fun onMessageReceived(nodeId: String, data: ByteArray) {
            // Data that is not valid JSON, or that arrives before start, is ignored, and so is
            // every cmd other than kd_pull.
            val o = runCatching { JSONObject(String(data, Charsets.UTF_8)) }.getOrNull() ?: return
            val ctx = app ?: return
            if (o.optString("cmd") != "kd_pull") return
            val kind = o.optString("kind")
            // The band asks again for a pack of some kind. The stored pack is resent in full with
            // the saved device code; if no pack is stored, nothing is sent.
            val pack = TransferOutbox.load(ctx, kind) ?: return
            notifyWatchPull(AppPrefs.watchDeviceCode(ctx), pack, kind, null)
        }
    }

    /** 每个进程（Application）只初始化一次：取 SDK 客户端，找已连接的手环并监听其消息。 */
    fun start(ctx: Context) {
        val a = ctx.applicationContext
        // Comparing application contexts by identity makes repeated calls from the same process a
        // no-op. A different context resets seen, the poll flag and the listener mark.
        if (app === a) return
        app = a
        seen.clear()
        polling = false
        listeningOn = null
        val api = NotifyApi(a)
        notifyApi = api
        wear = api.apiClient.proxyHandle
        // The block is empty: this query only fills node and attaches the listener.
        withNode(null) { _, _ -> }
    }

    fun statusText(): String {
        // The query answers asynchronously, so the text reflects node as last cached rather than
        // this query's answer.
        withNode(null) { _, _ -> }
        val n = node
        return if (n != null) "互联已连接：${n.name}" else "互联未连接"
    }

    fun sendTestMessage(cb: (Boolean, String) -> Unit) {
        withNode(cb) { w, n ->
            send(w, n, JSONObject().put("cmd", "kd_ping")) { ok, m -> cb(ok, if (ok) "测试消息已送达手环" else m) }
        }
    }

    fun launchWatchApp(cb: (Boolean, String) -> Unit) {
        withNode(cb) { w, n ->
            try {
                w.launchWearApp(n.id, WATCH_APP_PATH, object : IWearAppLaunchedCallback.Stub() {
                    override fun onResult(status: Status) {
                        cb(status.isSuccess, if (status.isSuccess) "已唤起手环应用" else "唤起失败：${status.message}")
                    }
                })
            } catch (e: Exception) {
                cb(false, "唤起失败：${e.message}")
            }
        }
    }

    /** 把资源包推送到手环（必要时分片），全部送达后在手环上提示去拉取/查看。 */
    fun notifyWatchPull(deviceCode: String, packJson: String, kind: String, cb: ((Boolean, String) -> Unit)?) {
        // A 4000-char pack gives parts of 1800, 1800 and 400 chars, sent with index 0, 1 and 2 and
        // count 3.
        val parts = split(packJson)
        val msgs = parts.mapIndexed { i, part ->
            JSONObject().put("cmd", "kd_pack").put("kind", kind).put("device_code", deviceCode)
                .put("index", i).put("count", parts.size).put("data", part)
        }
        // The band notification goes out only after every part is acknowledged. A failed part
        // stops the rest and its message is reported.
        withNode(cb) { w, n ->
            sendAll(w, n, msgs, 0) { ok, m ->
                if (!ok) {
                    cb?.invoke(false, m)
                } else {
                    val what = when (kind) {
                        "words" -> "单词包"
                        "essay" -> "作文"
                        else -> "教辅"
                    }
                    // The callback's message counts the parts. A failed notification is reported
                    // even though every part arrived.
                    notifyApi?.sendNotify(n.id, "手机互联", "已收到新的$what，请在「导入/已导入」查看") { st ->
                        cb?.invoke(st.isSuccess, if (st.isSuccess) "已送达手环（共 ${msgs.size} 片）" else "提醒失败：${st.message}")
                    }
                }
            }
        }
    }

    fun notifyWatchFavorite(json: JSONObject, cb: ((Boolean, String) -> Unit)?) {
        withNode(cb) { w, n -> send(w, n, json) { ok, m -> cb?.invoke(ok, m) } }
    }

    fun sendUnbind(code: String, cb: ((Boolean, String) -> Unit)?) {
        val json = JSONObject().put("cmd", "kd_unbind").put("device_code", code)
        withNode(cb) { w, n -> send(w, n, json) { ok, m -> cb?.invoke(ok, m) } }
    }

    /** 只启动一次：每隔几秒拉取待授权申请，新申请发「设备绑定授权」通知。 */
    fun startAuthPoller() {
        if (polling) return
        polling = true
        // The first poll is posted to the main thread; from then on each round schedules the next.
        main.post { poll() }
    }

    private fun poll() {
        io.execute {
            // pullAuthPending suspends, so runBlocking runs it on the io thread. Any failure
            // counts as an empty list and the loop goes on.
            val list = runCatching { runBlocking { pullAuthPending() } }.getOrNull().orEmpty()
            main.post {
                list.forEach { onAuthRequest(it.deviceCode, it.id) }
                // The next round is scheduled only after this round's results are handled, so
                // rounds never overlap and start at least five seconds apart.
                main.postDelayed({ poll() }, POLL_MS)
            }
        }
    }

    /** 主线程调用；同一申请只通知一次。 */
    private fun onAuthRequest(code: String, requestId: Int) {
        val ctx = app ?: return
        val key = "$requestId:$code"
        // A code shorter than four chars, or a key already notified, is ignored.
        if (code.length < 4 || key in seen) return
        // Without notification permission on API 33 and up, nothing is added to seen, so a later
        // poll notifies the request once permission is granted.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val nm = NotificationManagerCompat.from(ctx)
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("设备绑定授权")
                .build()
        )
        // The key's hash serves as both notification id and PendingIntent request code. Each
        // request gets its own notification and its own intent extras.
        val notifyId = key.hashCode()
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("open_bind", true)
            .putExtra("device_code", code)
            .putExtra("request_id", requestId)
        val pi = PendingIntent.getActivity(
            ctx, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("手环请求绑定授权")
            .setContentText("设备码 $code，点按进行授权")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        nm.notify(notifyId, n)
        seen.add(key)
    }

    /** 查询已连接的手环；无手环或出错时以 (false, 原因) 回调 cb。 */
    private fun withNode(cb: ((Boolean, String) -> Unit)?, block: (IWearableInterface, Node) -> Unit) {
        // wear stays null until start runs.
        val w = wear
        if (w == null) {
            cb?.invoke(false, "互联未启动")
            return
        }
        try {
            w.getConnectedNodes(object : INodeCallback.Stub() {
                override fun onResult(nodes: List<Node>) {
                    // Only the first connected node is used. The answer, including no node,
                    // replaces the cached node.
                    val n = nodes.firstOrNull()
                    node = n
                    if (n == null) {
                        cb?.invoke(false, "手环未连接，请确认手环已与手机连接")
                        return
                    }
                    // addListener is called before block runs, so fromBand is registered for the
                    // band before the first message of this call goes out.
                    listen(w, n)
                    block(w, n)
                }
            })
        } catch (e: Exception) {
            // Catches only what getConnectedNodes throws directly; later failures arrive through
            // the callback.
            cb?.invoke(false, "互联失败：${e.message}")
        }
    }

    private fun listen(w: IWearableInterface, n: Node) {
        if (listeningOn == n.id) return
        // Marked before the result arrives, so a second withNode arriving in between skips adding
        // again. A failed add clears the mark so the next withNode retries.
        listeningOn = n.id
        w.addListener(n.id, fromBand, object : IMessageCallback.Stub() {
            override fun onResult(status: Status) {
                if (!status.isSuccess) listeningOn = null
            }
        })
    }

    private fun sendAll(w: IWearableInterface, n: Node, msgs: List<JSONObject>, i: Int, done: (Boolean, String) -> Unit) {
        if (i == msgs.size) {
            done(true, "")
            return
        }
        // Recurses from each send callback: message i+1 goes out only after message i succeeded.
        // The first failure ends the chain with its message.
        send(w, n, msgs[i]) { ok, m -> if (ok) sendAll(w, n, msgs, i + 1, done) else done(false, m) }
    }

    private fun send(w: IWearableInterface, n: Node, json: JSONObject, done: (Boolean, String) -> Unit) {
        try {
            // The payload is the UTF-8 form of the JSON text. Both exceptions thrown directly and
            // failed statuses reach done.
            w.sendMessage(n.id, json.toString().toByteArray(Charsets.UTF_8), object : IMessageCallback.Stub() {
                override fun onResult(status: Status) {
                    done(status.isSuccess, if (status.isSuccess) "已送达" else "发送失败：${status.message}")
                }
            })
        } catch (e: Exception) {
            done(false, "发送失败：${e.message}")
        }
    }

    /** 按 CHUNK 个字符切分，不把一对代理字符切开。 */
    private fun split(s: String): List<String> {
        // A string of up to CHUNK chars, an empty one included, goes out as a single part.
        if (s.length <= CHUNK) return listOf(s)
        val out = ArrayList<String>()
        var i = 0
        while (i < s.length) {
            var end = minOf(i + CHUNK, s.length)
            // If a chunk's last char is a high surrogate, the chunk ends one char earlier and that
            // surrogate starts the next chunk. With s[1799] high, the first chunk covers 0 to 1798
            // and the next begins at 1799.
            if (end < s.length && Character.isHighSurrogate(s[end - 1])) end--
            out.add(s.substring(i, end))
            i = end
        }
        return out
    }
}
