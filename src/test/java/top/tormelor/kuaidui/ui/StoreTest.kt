/*
 * Opens the store tab of MainActivity and checks the first product row. Tapping that row must
 * start the detail screen for id 1. The test then stops the server and resumes the activity,
 * expecting the list to be refilled from the offline cache with the network-error hint.
 */
package top.tormelor.kuaidui.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R

class StoreTest : AppTest() {

    @Test
    fun storeTabListsProductsAndFallsBackToTheOfflineCache() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = main.get()
        act.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_store
        val list = act.findViewById<RecyclerView>(R.id.productList)
        // Both conditions are needed, because the hint can update before the RecyclerView has laid
        // out its first row.
        waitUntil("products") { act.text(R.id.storeHint) == "共 3 件商品" && list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("七年级数学（上）同步练习 参考答案", row.findViewById<TextView>(R.id.name).text.toString())
        while (nextStarted() != null) Unit // the licence re-check may have opened ExpiredActivity
        row.performClick()
        val detail = nextStarted()!!
        assertEquals(ProductDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(1, detail.getIntExtra(ProductDetailActivity.EXTRA_ID, 0))

        server.stop()
        // Pausing and resuming makes the tab load again, this time against a stopped server.
        main.pause().resume()
        waitUntil("offline cache") { act.text(R.id.storeHint) == "离线缓存 · 3 件（网络异常）" }
        assertEquals(3, list.adapter!!.itemCount)
    }
}
