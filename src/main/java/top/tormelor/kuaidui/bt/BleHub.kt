/*
 * Holds one shared BandBleManager per process and spreads its single listener slot to any number
 * of subscribers. get() lazily creates the manager from the application context and reattaches the
 * fan-out listener on every call. Callers subscribe through addListener and removeListener, and
 * each event is forwarded to every listener present when it is dispatched.
 */
package top.tormelor.kuaidui.bt

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

object BleHub {
    @Volatile
    private var manager: BandBleManager? = null
    /**
     * Copy-on-write set: each fanOut loop walks a snapshot, so a listener may unsubscribe while
     * being called, and adding the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<BandBleManager.Listener>()
    private val fanOut = object : BandBleManager.Listener {
        override fun onScanDevice(name: String, address: String) { listeners.forEach { it.onScanDevice(name, address) } }
        override fun onConnectionChanged(connected: Boolean, detail: String) { listeners.forEach { it.onConnectionChanged(connected, detail) } }
        override fun onTransferProgress(sent: Int, total: Int) { listeners.forEach { it.onTransferProgress(sent, total) } }
        override fun onTransferDone(ok: Boolean, message: String) { listeners.forEach { it.onTransferDone(ok, message) } }
        override fun onDiag(line: String) { listeners.forEach { it.onDiag(line) } }
    }

    fun get(context: Context): BandBleManager {
        val app = context.applicationContext
        // Double-checked locking on the volatile field, so only one manager is ever built even
        // under concurrent first calls.
        manager ?: synchronized(this) {
            manager ?: BandBleManager(app).also { m ->
                m.simulateWhenUnavailable = false
                m.listener = fanOut
                manager = m
            }
        }.also { it.listener = fanOut }
        return manager!!
    }

    fun addListener(l: BandBleManager.Listener) { listeners.add(l) }
    fun removeListener(l: BandBleManager.Listener) { listeners.remove(l) }
}
