/*
 * Tests MainActivity's start-up work and tab switching. The tabs are fragments tagged home, store
 * and mine that all stay in the fragment manager while exactly one is visible, and this must still
 * hold after recreation. Start-up also runs the licence re-check, the ban check and the
 * entitlement refresh. An open_bind intent is forwarded to the bind screen once, and the pending
 * request is remembered.
 */
package top.tormelor.kuaidui.ui

import android.Manifest
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.net.AppPrefs
import top.tormelor.kuaidui.net.SessionStore

class MainActivityTest : AppTest() {

    @Before
    fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun tabsShowAndHideTheirFragments() {
        server.stop() // the licence re-check then fails quietly and the page stays
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val tags = listOf("home", "store", "mine")
        // Lists the tags whose fragment is visible; the !! also requires all three fragments to
        // exist at every check.
        fun shown() = tags.filter { ctl.get().supportFragmentManager.findFragmentByTag(it)!!.isVisible }
        assertEquals(listOf("home"), shown())
        // Looked up afresh on each call because recreate replaces the activity and its views.
        fun nav() = ctl.get().findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)
        // The sequence ends on store, so that tab is the one current when the activity is
        // recreated.
        for ((id, tag) in listOf(R.id.nav_store to "store", R.id.nav_mine to "mine", R.id.nav_home to "home", R.id.nav_store to "store")) {
            nav().selectedItemId = id
            waitUntil("$tag shown") { shown() == listOf(tag) }
        }
        ctl.recreate() // e.g. a rotation while the store tab is shown
        nav().selectedItemId = R.id.nav_home
        waitUntil("home shown after recreation") { shown() == listOf("home") }
        val main = ctl.get()
        val nav = nav()

        // With the force-update block set, picking store must be refused with a toast, home must
        // stay shown, and the nav selection must revert to home.
        SessionStore.setForceUpdateBlocked(app, true)
        nav.selectedItemId = R.id.nav_store
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("无权限：请先更新应用", toast())
        assertEquals(listOf("home"), shown())
        assertEquals(R.id.nav_home, nav.selectedItemId)
    }

    @Test
    fun licenceRecheckSendsToExpired() {
        val main = launch(MainActivity::class.java)
        var next: Intent? = null
        // With the server running, the licence re-check must route to the expired screen and
        // finish MainActivity.
        waitUntil("expired") { next = shadowOf(main).nextStartedActivity; next != null }
        assertEquals(ExpiredActivity::class.java.name, next!!.component!!.className)
        assertTrue(main.isFinishing)
        assertTrue(AppPrefs.isLicenseExpiredCached(app))

        // Once cached, the next start is turned away before any request.
        server.stop()
        val again = launch(MainActivity::class.java)
        // The redirect happens during launch itself, so it is asserted without waiting, and the
        // home fragment is never added.
        assertEquals(ExpiredActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
        assertNull(again.supportFragmentManager.findFragmentByTag("home"))
    }

    @Test
    fun openBindOpensBindScreenAndStoresPending() {
        server.stop()
        fun bindIntent(code: String) = Intent(app, MainActivity::class.java)
            .putExtra("open_bind", true).putExtra("device_code", code).putExtra("request_id", 7)

        // A two-digit code must start nothing and store no pending bind.
        val short = launch(MainActivity::class.java, bindIntent("12"))
        assertNull(shadowOf(short).nextStartedActivity)
        assertNull(AppPrefs.peekPendingBind(app))

        // Surrounding spaces are trimmed before the code is forwarded and stored.
        val ctl = Robolectric.buildActivity(MainActivity::class.java, bindIntent(" 123456 ")).setup()
        val main = ctl.get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(WatchBindAuthActivity::class.java.name, next.component!!.className)
        assertEquals("123456", next.getStringExtra("device_code"))
        assertEquals(7, next.getIntExtra("request_id", 0))
        assertEquals("123456" to 7, AppPrefs.peekPendingBind(app))
        // The open_bind extra is removed from the activity's intent after handling, and the pause
        // and resume below must start nothing new.
        assertFalse(main.intent.hasExtra("open_bind"))
        assertNull(shadowOf(main).nextStartedActivity) // opened once
        ctl.pause().resume() // back from the bind screen undecided
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun banCheckAndEntitlementRefreshRunAtStart() {
        login("carol")
        server.grantEntitlement("carol")
        server.ban("carol", "恶意退款")
        val main = launch(MainActivity::class.java)
        val started = mutableListOf<String>()
        // Other screens may start first, so every started class is recorded until the banned
        // screen appears among them.
        waitUntil("banned") {
            shadowOf(main).nextStartedActivity?.let { started += it.component!!.className }
            BannedActivity::class.java.name in started
        }
        // A banned session must still have its entitlement grant stored by the start-up refresh.
        waitUntil("entitlement refreshed") { AppPrefs.isCmtResourceOwned(app) }
    }
}
