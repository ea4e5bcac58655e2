/*
 * Covers the home tab: the Bluetooth LE scan list, the connect and disconnect status, and the
 * purchased-orders list. bleAdapter reaches the shared manager's private adapter by reflection, so
 * the test can enable it and drive the shadow scanner and device directly. The orders test logs in
 * and creates orders while another tab is selected, then expects the list after home is
 * reselected.
 */
package top.tormelor.kuaidui.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.bt.BandBleManager
import top.tormelor.kuaidui.bt.BleHub
import top.tormelor.kuaidui.net.ApiClient

class HomeFragmentTest : AppTest() {

    /** MainActivity's first tab, shown on launch. */
    private fun homeTab(): View =
        launch(MainActivity::class.java).supportFragmentManager.findFragmentByTag("home")!!.requireView()

    private fun View.tv(id: Int) = findViewById<TextView>(id).text.toString()

    /** BleHub keeps one manager per process, holding the adapter of the first app a test made. */
    private fun bleAdapter(): BluetoothAdapter =
        BandBleManager::class.java.getDeclaredField("adapter").apply { isAccessible = true }.get(BleHub.get(app)) as BluetoothAdapter

    @Test
    fun scanListsBandTapConnectsDisconnectReports() {
        login("alice")
        server.grantEntitlement("alice")
        // Scan, connect and fine-location permissions are granted up front, so the scan path is
        // not stopped by runtime permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        val v = homeTab()
        // The hint settling on the no-purchases text marks the entitlement refresh as finished
        // before the scan is tapped.
        waitUntil("entitlement checked") { v.tv(R.id.orderHint) == "暂无已购内容" }
        val adapter = bleAdapter()
        shadowOf(adapter).setEnabled(true)
        v.findViewById<View>(R.id.btnScan).performClick()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val band = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(band).setName("Xiaomi Smart Band 9")
        // single() requires exactly one registered scan callback; the result is delivered
        // synchronously, so the list can be asserted without waiting.
        scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(band, null, -50, 0L))

        val list = v.findViewById<LinearLayout>(R.id.deviceList)
        assertEquals(1, list.childCount)
        // A row shows the device name, two spaces, then the address in brackets.
        assertEquals("Xiaomi Smart Band 9  [AA:BB:CC:DD:EE:01]", (list.getChildAt(0) as TextView).text.toString())
        // Disconnect with nothing connected must still set the disconnected status.
        v.findViewById<View>(R.id.btnDisconnect).performClick()
        assertEquals("已断开", v.tv(R.id.bleStatus))

        list.getChildAt(0).performClick()
        assertEquals("连接中…", v.tv(R.id.bleStatus))
        // Status 0 is GATT success; moving the shadow device to connected drives the callback that
        // sets the connected label.
        shadowOf(band).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
        waitUntil("connected") { v.tv(R.id.bleStatus).startsWith("已连接手环") }
        v.findViewById<View>(R.id.btnDisconnect).performClick()
        assertEquals("已断开", v.tv(R.id.bleStatus))
    }

    @Test
    fun ordersNeedLoginThenListPaidOnReturnToTabAndOpenDetail() {
        val main = launch(MainActivity::class.java)
        val v = main.supportFragmentManager.findFragmentByTag("home")!!.requireView()
        // Without a session, the orders hint asks the user to log in on the mine tab.
        assertEquals("未登录：请在「我的」登录后查看已购", v.tv(R.id.orderHint))

        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        // Selecting mine first means the order list can only be filled after home is reselected
        // below.
        nav.selectedItemId = R.id.nav_mine
        val t = login("alice")
        server.grantEntitlement("alice")
        val paid = ApiClient.createOrder(t, 1)
        server.markPaid(paid.outTradeNo)
        // Order 2 stays unpaid, so a single row shows that only paid orders are listed.
        ApiClient.createOrder(t, 2)
        nav.selectedItemId = R.id.nav_home
        val list = v.findViewById<LinearLayout>(R.id.orderList)
        waitUntil("orders") { list.childCount > 0 }
        assertEquals(1, list.childCount)
        assertEquals("已购 1 件 · 点击查看并导入手环", v.tv(R.id.orderHint))
        // Row text is the name, then on a second line the type label and the price with two
        // decimals.
        assertEquals("七年级数学（上）同步练习 参考答案\n教辅 · ¥12.80", (list.getChildAt(0) as TextView).text.toString())

        list.getChildAt(0).performClick()
        var i: Intent? = null
        // Other activities may have been started first, so intents are drained until one targets
        // the detail screen.
        waitUntil("detail") { generateSequence { nextStarted() }.firstOrNull { it.component?.className == PurchasedDetailActivity::class.java.name }?.let { i = it }; i != null }
        assertEquals(paid.id, i!!.getIntExtra(PurchasedDetailActivity.EXTRA_ID, 0))
        assertEquals("七年级数学（上）同步练习 参考答案", i!!.getStringExtra(PurchasedDetailActivity.EXTRA_NAME))
        assertEquals("teach", i!!.getStringExtra(PurchasedDetailActivity.EXTRA_TYPE))
        // The detail intent carries the order's fields as extras; the amount is a double, so it is
        // compared with a 0.001 tolerance.
        assertEquals(12.8, i!!.getDoubleExtra(PurchasedDetailActivity.EXTRA_AMOUNT, 0.0), 0.001)
        assertEquals("9787000000017", i!!.getStringExtra(PurchasedDetailActivity.EXTRA_ISBN))
    }
}
