/*
 * Finds a wristband over Bluetooth LE, opens a GATT session with it and writes a JSON payload to a
 * data characteristic as frames built by KdBleProtocol. The search tries system-connected GATT
 * devices first, then bonded devices, then a timed low-latency scan filtered by name keywords.
 * Connection fields such as isConnected, hasDataChannel, dataChar and gatt are set from GATT and
 * scan callbacks and read from any caller; some listener calls are posted to the main thread and
 * others run on the calling thread. A transfer keeps its type and JSON in pendingType and
 * pendingJson until it completes or finally fails, so a request made before service discovery is
 * sent afterwards, and every retry resends from frame 0. Every step also appends to a capped
 * diagnostic log that is pushed to the listener.
 */
package top.tormelor.kuaidui.bt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import top.tormelor.kuaidui.BuildConfig

/**
 * 快对 BLE 手环传输：自动识别小米手环 → GATT 连接 → 直传教辅数据。
 */
class BandBleManager(private val context: Context) {

    /**
     * onConnectionChanged, onScanDevice and the transfer callbacks may arrive on a scan, GATT or
     * caller thread as well as the main thread; onDiag is always posted to the main thread and has
     * an empty default body, so implementers may skip it.
     */
    interface Listener {
        fun onConnectionChanged(connected: Boolean, detail: String)
        fun onScanDevice(name: String, address: String)
        fun onTransferProgress(sent: Int, total: Int)
        fun onTransferDone(ok: Boolean, message: String)
        fun onDiag(line: String) {}
    }

    /**
     * Written from scan and GATT threads while diagSnapshot may read it; a copy-on-write list lets
     * readers iterate without locking.
     */
    private val diagLines = CopyOnWriteArrayList<String>()
    /**
     * SimpleDateFormat keeps mutable state, which is why emit locks on it before formatting.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    fun diagSnapshot(): String = diagLines.joinToString("\n")

    fun clearDiag() {
        diagLines.clear()
        emit("—— 诊断日志已清空 ——")
    }

    private fun emit(msg: String) {
        val line = "${synchronized(timeFmt) { timeFmt.format(Date()) }}  $msg"
        Log.i(TAG, msg)
        diagLines.add(line)
        // Drops the oldest entries once the list exceeds LOG_CAP, so with a cap of 400 the 401st
        // line evicts the first.
        while (diagLines.size > LOG_CAP) diagLines.removeAt(0)
        // The listener is read when the posted block runs, so a listener replaced in between
        // receives the line.
        main.post { listener?.onDiag(line) }
    }

    /**
     * Never throws and returns a display string; if reading the adapter name is refused with a
     * SecurityException, the name is simply left off.
     */
    fun bluetoothReady(): String {
        return try {
            val a = adapter ?: return "本机无蓝牙适配器"
            if (!a.isEnabled) return "蓝牙未开启，请先打开系统蓝牙"
            val n = try { a.name } catch (_: SecurityException) { null }
            "蓝牙适配器就绪" + (if (!n.isNullOrBlank()) " · $n" else "")
        } catch (e: Exception) {
            "蓝牙状态读取失败：${e.message}"
        }
    }

    @Deprecated("Do not fake connection")
    var companionLinked = false
        private set

    /**
     * Only logs the reported name; it does not change connection state, so isBandReady stays false
     * until a real GATT connection exists.
     */
    fun markCompanionLinked(name: String) {
        emit("运动健康发现设备：$name（尚未确认 GATT/互联）")
    }

    fun clearCompanionLinked() {
        companionLinked = false
    }

    var listener: Listener? = null
    var simulateWhenUnavailable = false

    /**
     * Null on devices without a BluetoothManager; the scan and connect paths check for this before
     * using it.
     */
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    private val main = Handler(Looper.getMainLooper())

    /**
     * At most one GATT client is kept, because connect closes the previous one before storing the
     * new one.
     */
    private var gatt: BluetoothGatt? = null
    private var dataChar: BluetoothGattCharacteristic? = null
    /**
     * The identity of the active scan callback; the scan timeout compares against it to tell
     * whether its own scan is still running.
     */
    private var scanCb: ScanCallback? = null

    var isConnected = false
        private set
    var hasDataChannel = false
        private set
    /**
     * Set on every accepted connect call and reused by reconnectIfNeeded and connectLastOrScan;
     * addresses starting with "SIM:" in any letter case are refused everywhere.
     */
    var lastAddress: String = ""
        private set

    var autoReconnect = true
    private val writing = AtomicBoolean(false)
    private val reconnecting = AtomicBoolean(false)
    private var pendingJson: String? = null
    private var pendingType: Byte? = null
    private val transferRetry = AtomicInteger(0)
    /**
     * Holds each address at most once per scan, so every device is reported once; it is cleared
     * when a new scan starts.
     */
    private val seenScanAddresses: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val filteredNoiseCount = AtomicInteger(0)

    private val gattCallback = object : BluetoothGattCallback() {
        // Flags are set directly on the callback thread; listener calls are posted to the main
        // thread.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            emit("GATT 状态 status=$status newState=$newState")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    isConnected = true
                    reconnecting.set(false)
                    // The data characteristic is not known until onServicesDiscovered runs, so
                    // transfers issued now stay pending.
                    g.discoverServices()
                    main.post {
                        listener?.onConnectionChanged(true, "已连接手环")
                        emit("GATT 已连接手环")
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    isConnected = false
                    hasDataChannel = false
                    // Clearing the characteristic on a drop keeps doTransfer and
                    // flushPendingTransfer from writing to a handle of the closed session.
                    dataChar = null
                    main.post {
                        listener?.onConnectionChanged(false, "连接断开 status=$status")
                        emit("连接断开 status=$status")
                        // A drop during a frame chain counts as a transfer failure, and
                        // retryOrFail reconnects as part of it. Clearing writing first makes the
                        // chain's own disconnected check skip a second count.
                        if (writing.get()) {
                            writing.set(false)
                            retryOrFail("连接断开")
                        } else reconnectIfNeeded()
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Null when either the service or the characteristic is missing, which sends later
            // transfers down the server-push branch of doTransfer.
            dataChar = g.getService(KdBleProtocol.SERVICE)?.getCharacteristic(KdBleProtocol.CHAR_DATA)
            hasDataChannel = dataChar != null
            val uuids = g.services?.joinToString { it.uuid.toString() }.orEmpty()
            emit("服务发现 status=$status 列表=$uuids")
            val detail = if (hasDataChannel) "已连接手环 · 直传通道就绪"
            else "已连接手环 · 导入将自动写入教辅/单词区"
            emit(detail)
            main.post {
                // Passes isConnected rather than true because the link may have dropped between
                // discovery and this posted block.
                listener?.onConnectionChanged(isConnected, detail)
                if (dataChar != null) {
                    try {
                        // The hello frame carries an app tag and the build version name; its write
                        // result is not checked and any exception is ignored.
                        val hello = KdBleProtocol.buildFrame(
                            1, 0, 1,
                            """{"app":"kuadui","v":"${BuildConfig.VERSION_NAME}"}""".toByteArray()
                        )
                        dataChar?.value = hello
                        gatt?.writeCharacteristic(dataChar)
                    } catch (_: Exception) { }
                    // A transfer requested before the data characteristic was found stays pending;
                    // it is sent here, one frame gap after the hello frame, unless a write chain is
                    // already running.
                    main.postDelayed({ flushPendingTransfer() }, 60)
                }
            }
        }
    }

    // ---------- 自动识别连接 ----------

    fun isBandReady(): Boolean = isConnected

    /** 依次尝试系统已连接设备、已配对设备，最后扫描小米手环并连接。 */
    fun autoDetectAndConnect(scanFallbackMs: Long = 12_000L) {
        emit(bluetoothReady())
        // Reset on every detection pass, so nothing from an earlier pass reports a link.
        companionLinked = false
        val a = adapter
        if (a == null || !a.isEnabled) {
            listener?.onConnectionChanged(false, "蓝牙不可用")
            return
        }
        // An existing session is reported as-is with no new search or reconnect.
        if (isConnected) {
            listener?.onConnectionChanged(true, "已连接手环")
            return
        }
        listener?.onConnectionChanged(false, "正在检测…")

        try {
            val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            // Matches either the guarded name or the raw name; if the raw read throws, the catch
            // below logs it and detection moves on to bonded devices.
            val hit = bm?.getConnectedDevices(BluetoothProfile.GATT)
                ?.firstOrNull { isXiaomiBand(safeName(it)) || isXiaomiBand(it.name) }
            if (hit != null && !hit.address.isNullOrBlank()) {
                val n = safeName(hit) ?: hit.name ?: "小米手环"
                emit("系统已连接 GATT：$n [${hit.address}]，建立本 App 会话…")
                listener?.onScanDevice(n, hit.address)
                listener?.onConnectionChanged(false, "连接中…$n")
                connect(hit.address)
                return
            }
        } catch (e: Exception) {
            emit("读取已连接设备失败：${e.message}")
        }

        try {
            // Only the first bonded device whose name passes isXiaomiBand is tried, even if
            // several match.
            val bonded = a.bondedDevices?.firstOrNull { isXiaomiBand(it.name) }
            if (bonded != null && !bonded.address.isNullOrBlank()) {
                val n = bonded.name ?: "小米手环"
                emit("自动连接已配对小米手环：$n")
                listener?.onScanDevice(n, bonded.address)
                listener?.onConnectionChanged(false, "连接中…$n")
                connect(bonded.address)
                return
            }
        } catch (e: Exception) {
            emit("读取配对失败：${e.message}")
        }
        startScanForAutoConnect(scanFallbackMs)
    }

    private fun safeName(d: BluetoothDevice): String? = try { d.name } catch (_: SecurityException) { null }

    private fun startScanForAutoConnect(timeoutMs: Long) {
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) {
            listener?.onConnectionChanged(false, "无法扫描")
            return
        }
        // Stops any earlier scan and resets the dedupe set and noise counter, so each scan starts
        // fresh.
        stopScanInternal()
        seenScanAddresses.clear()
        filteredNoiseCount.set(0)
        // Shared by the scan callback and the timeout so that at most one of them calls connect
        // for this scan.
        val connectDone = AtomicBoolean(false)
        var bestXiaomi: Pair<String, String>? = null
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Results keep arriving until stopScan takes effect; this drops them once a
                // connect has started or a session exists.
                if (connectDone.get() || isConnected) return
                val addr = result.device.address ?: return
                val name = result.device.name
                    ?: result.scanRecord?.deviceName ?: ""
                val rssi = result.rssi
                // Results whose names do not match are never auto-connected. Plausible wearables
                // are listed once for manual choice and the rest are counted as noise; for
                // example, an unnamed device at -80 dBm is listed, while one at -90 dBm is
                // counted.
                if (!isXiaomiBand(name)) {
                    if (!isLikelyWearable(name, false, rssi)) {
                        filteredNoiseCount.incrementAndGet()
                    } else if (seenScanAddresses.add(addr)) {
                        listener?.onScanDevice(name.ifBlank { "附近设备" }, addr)
                        emit("附近设备（需手动点选） ${name.ifBlank { "(无名)" }} [$addr]")
                    }
                    return
                }
                if (!seenScanAddresses.add(addr)) return
                val display = name.ifBlank { "小米手环" }
                listener?.onScanDevice(display, addr)
                emit("发现小米手环 $display [$addr] rssi=$rssi")
                bestXiaomi = display to addr
                // compareAndSet lets only the first matching band start a connection even if
                // results arrive concurrently.
                if (connectDone.compareAndSet(false, true)) {
                    stopScanInternal()
                    listener?.onConnectionChanged(false, "连接中…$display")
                    connect(addr)
                }
            }
            // A failed scan leaves scanCb set; the pending timeout still finds it and stops it.
            override fun onScanFailed(errorCode: Int) {
                emit("扫描失败 code=$errorCode")
                listener?.onConnectionChanged(false, "扫描失败 code=$errorCode")
            }
        }
        scanCb = cb
        try {
            scanner.startScan(null, settings, cb)
            emit("扫描小米手环 ${timeoutMs}ms…")
            listener?.onConnectionChanged(false, "正在扫描小米手环…")
            // When the timeout fires while this scan still runs, the scan is stopped whether or
            // not anything was found.
            main.postDelayed({
                // A timeout from an earlier scan finds a different or null scanCb and does
                // nothing, so it cannot stop a newer scan.
                if (scanCb !== cb) return@postDelayed
                stopScanInternal()
                if (!isConnected && !connectDone.get()) {
                    val x = bestXiaomi
                    if (x != null) {
                        connectDone.set(true)
                        listener?.onConnectionChanged(false, "连接中…${x.first}")
                        connect(x.second)
                    } else {
                        listener?.onConnectionChanged(false, "未发现小米手环")
                        emit("未发现小米名称设备；可点列表手动连接")
                    }
                }
            }, timeoutMs)
        } catch (e: Exception) {
            emit("扫描异常：${e.message}")
            listener?.onConnectionChanged(false, "扫描失败：${e.message}")
        }
    }

    /**
     * Runs the whole detection sequence, not only a scan, with the timeout capped at 15000 ms: the
     * default of 30000 becomes 15000, while 8000 stays 8000.
     */
    fun startScan(timeoutMs: Long = 30_000L) = autoDetectAndConnect(timeoutMs.coerceAtMost(15_000L))

    private fun stopScanInternal() {
        val cb = scanCb ?: return
        try {
            adapter?.bluetoothLeScanner?.stopScan(cb)
        } catch (_: Exception) { }
        // Cleared even when stopScan throws, so the scan counts as stopped either way.
        scanCb = null
    }

    // ---------- 连接 ----------

    fun connect(address: String) {
        // Rejected before any state changes, so lastAddress keeps its previous value.
        if (address.isBlank() || address.startsWith("SIM:", true)) {
            emit("拒绝连接：无效地址 $address")
            listener?.onConnectionChanged(false, "无效地址")
            return
        }
        stopScanInternal()
        lastAddress = address
        emit("连接 $address …")
        // getRemoteDevice throws IllegalArgumentException for a malformed address; it is caught
        // here and reported as an invalid address.
        val device = try { adapter?.getRemoteDevice(address) } catch (e: Exception) {
            emit("解析地址失败：${e.message}")
            null
        }
        if (device == null) {
            listener?.onConnectionChanged(false, "无效地址")
            return
        }
        try { gatt?.close() } catch (_: Exception) { }
        try {
            // With autoConnect set to false this is a direct connection attempt; the new session
            // shares gattCallback with every earlier session.
            gatt = device.connectGatt(context, false, gattCallback)
            listener?.onConnectionChanged(false, "连接中…")
        } catch (e: SecurityException) {
            emit("连接无权限：${e.message}")
            listener?.onConnectionChanged(false, "缺少蓝牙权限")
        } catch (e: Exception) {
            emit("连接异常：${e.message}")
            listener?.onConnectionChanged(false, "连接失败：${e.message}")
        }
    }

    fun connectLastOrScan() {
        if (lastAddress.isNotBlank() && !lastAddress.startsWith("SIM:", true)) connect(lastAddress)
        else startScan()
    }

    fun reconnectIfNeeded() {
        // reconnecting is set last with getAndSet, so it is only taken when every other check
        // passes, and a second drop during the wait does not schedule another timer.
        if (!autoReconnect || lastAddress.isBlank() || lastAddress.startsWith("SIM:", true)
            || isConnected || reconnecting.getAndSet(true)
        ) return
        emit("断开，1s 后重连…")
        listener?.onConnectionChanged(false, "断开，稍后重连…")
        main.postDelayed({
            // Cleared before connecting, so a later drop can schedule a new reconnect.
            reconnecting.set(false)
            if (!isConnected) connect(lastAddress)
        }, RECONNECT_DELAY_MS)
    }

    /**
     * autoReconnect is off during teardown and restored at the end. The pending payload is kept,
     * so a later connection that finds the data characteristic sends it.
     */
    fun disconnect() {
        autoReconnect = false
        isConnected = false
        clearCompanionLinked()
        stopScanInternal()
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) { }
        gatt = null
        dataChar = null
        emit("已主动断开")
        listener?.onConnectionChanged(false, "已断开")
        autoReconnect = true
    }

    // ---------- 传输（自动重试） ----------

    fun transferJson(type: Byte, json: String) {
        pendingType = type
        pendingJson = json
        transferRetry.set(0)
        val size = json.toByteArray(Charsets.UTF_8).size
        emit("准备传输 type=${type.toInt()} bytes=$size")
        doTransfer()
    }

    /**
     * Payload type codes are 17 for teaching packs and 18 for word packs.
     */
    fun transferTeachPack(json: String) = transferJson(17, json)
    fun transferWordPack(json: String) = transferJson(18, json)

    /**
     * Sends only when a payload is pending and no frame chain is running.
     */
    private fun flushPendingTransfer() {
        if (pendingJson != null && pendingType != null && !writing.get()) doTransfer()
    }

    private fun doTransfer() {
        val type = pendingType ?: return
        val json = pendingJson ?: return
        val payload = json.toByteArray(Charsets.UTF_8)
        val frames = KdBleProtocol.chunkPayload(type, payload)
        // When not connected, failure is reported but the pending payload is kept, so it can still
        // go out after a later service discovery.
        if (!isConnected) {
            emit("未连接，无法 BLE 直传")
            listener?.onTransferDone(false, "未连接手环")
            return
        }
        val ch = dataChar
        // A band without the data characteristic is treated as a successful hand-off: the pending
        // payload is dropped and the listener gets ok = true.
        if (ch == null) {
            emit("手环无直传通道，改走服务器推送")
            writing.set(false)
            pendingJson = null
            pendingType = null
            listener?.onTransferDone(
                true,
                "手环无直传通道，已改走服务器推送（正常）"
            )
            return
        }
        emit("开始写帧 共 ${frames.size} 帧")
        writeFrames(ch, frames, 0)
    }

    /** 传输失败：按次数退避重试（未连接时先尝试重连），超过上限则报告失败。 */
    private fun retryOrFail(reason: String) {
        // Backoff grows linearly at 800 ms × attempt: 800, 1600 and 2400 ms for attempts 1–3. The
        // 4th failure is final and clears `writing` and the pending payload. While disconnected, a
        // retry only reconnects; the payload is sent once services are found again.
        val n = transferRetry.incrementAndGet()
        if (n <= MAX_TRANSFER_RETRY) {
            emit("传输失败，重试 $n/$MAX_TRANSFER_RETRY · $reason")
            listener?.onConnectionChanged(isConnected, "传输失败，重试 $n/$MAX_TRANSFER_RETRY…")
            main.postDelayed({
                // Chooses at fire time between reconnecting and resending, since the link may have
                // changed during the backoff.
                if (!isConnected) reconnectIfNeeded() else doTransfer()
            }, 800L * n)
        } else {
            writing.set(false)
            pendingJson = null
            pendingType = null
            emit("传输最终失败：$reason")
            listener?.onTransferDone(false, "$reason（已重试 $MAX_TRANSFER_RETRY 次）")
        }
    }

    /**
     * Sends one frame per call and schedules the next index 60 ms later on the main thread, so 5
     * frames take about 240 ms of pauses before the closing frame. After the last frame it writes
     * an empty closing frame of type 31 without checking the result, then clears the pending
     * payload.
     */
    private fun writeFrames(ch: BluetoothGattCharacteristic, frames: List<ByteArray>, index: Int) {
        if (index >= frames.size) {
            writing.set(false)
            val end = KdBleProtocol.buildFrame(31, 0, 1, ByteArray(0))
            try {
                ch.value = end
                gatt?.writeCharacteristic(ch)
            } catch (_: Exception) { }
            pendingJson = null
            pendingType = null
            emit("传输完成 ${frames.size} 帧")
            listener?.onTransferDone(true, "传输完成")
            return
        }
        // The disconnect handler may have counted this drop already, having cleared `writing`.
        if (!isConnected) {
            if (writing.getAndSet(false)) retryOrFail("传输中断开")
            return
        }
        // `writing` stays true across the whole frame chain. It is cleared only on completion, a
        // dropped link or final failure, which keeps `flushPendingTransfer` from starting a
        // parallel chain.
        writing.set(true)
        try {
            ch.value = frames[index]
            // writeCharacteristic returns false when the stack refuses the write; that failure
            // resends the whole payload from frame 0 after backoff.
            val ok = gatt?.writeCharacteristic(ch) == true
            // Progress counts frames attempted, so it is reported even for a frame whose write
            // then fails.
            listener?.onTransferProgress(index + 1, frames.size)
            if (!ok) {
                retryOrFail("写入失败 @$index")
                return
            }
            main.postDelayed({ writeFrames(ch, frames, index + 1) }, 60)
        } catch (e: Exception) {
            retryOrFail(e.message ?: "写入异常")
        }
    }

    companion object {
        private const val TAG = "BandBleManager"
        private const val RECONNECT_DELAY_MS = 1500L
        private const val MAX_TRANSFER_RETRY = 3
        private const val LOG_CAP = 400

        /** 按名称关键字判断是否为小米手环。 */
        fun isXiaomiBand(name: String?): Boolean {
            // Case-insensitive substring match on a trimmed name; for example, "Redmi Smart Band
            // Pro" matches both "redmi" and "smart band", while a blank or null name never
            // matches.
            val n = name?.trim()?.lowercase(Locale.getDefault()).orEmpty()
            if (n.isEmpty()) return false
            val hints = listOf(
                "mi band", "miband", "xiaomi", "redmi", "smart band",
                "band 8", "band 9", "band 10", "band8", "band9", "band10",
                "手环", "小米手环", "红米手环", "nfc"
            )
            return hints.any { n.contains(it) }
        }

        /** 排除名称命中已知非穿戴设备的结果；无名设备仅在信号不弱于 -88 时放行。 */
        fun isLikelyWearable(name: String?, bonded: Boolean = false, rssi: Int = -100): Boolean {
            // Bonded devices pass unconditionally; the scan path always passes false.
            if (bonded) return true
            val raw = name?.trim().orEmpty()
            val n = raw.lowercase(Locale.getDefault())
            if (raw.isNotEmpty()) {
                // Any blocked keyword found anywhere in the lowercased name rejects it; "tv "
                // includes a trailing space.
                if (BLOCK_HINTS.any { n.contains(it) }) return false
            }
            // An empty name or the literal text "null" counts as unnamed and passes only at -88
            // dBm or stronger: -88 passes, -89 fails.
            if (raw.isEmpty() || raw.equals("null", ignoreCase = true)) return rssi >= -88
            return true
        }

        /** 已知车辆、两轮车、家电、耳机等非穿戴设备的名称关键字 */
        private val BLOCK_HINTS = listOf(
            "niu", "yadea", "ninebot", "segway", "gogoro", "vanmoof",
            "电动", "电车", "ebike", "e-bike", "scooter", "滑板车", "骑行",
            "airpods", "buds", "headset", "earphone", "耳机", "音箱", "speaker",
            "jbl", "bose", "keyboard", "mouse", "打印机", "printer", "tv ", "电视",
            "bmw", "tesla", "byd", "小牛", "雅迪", "九号", "美团", "青桔", "哈啰单车", "单车",
            "mi scale", "体脂", "体重秤",
        )
    }
}
