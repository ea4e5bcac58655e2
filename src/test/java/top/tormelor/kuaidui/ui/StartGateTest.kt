/*
 * Follows the start gate in two cases. On a first run the splash sends the user to the agreement,
 * and accepting it returns to the splash with EXTRA_AFTER_AGREE set. That second splash lands on
 * ExpiredActivity and caches the expired licence. A banned, signed-in user who has already
 * accepted privacy lands on BannedActivity instead, with the reason shown.
 */
package top.tormelor.kuaidui.ui

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.net.AppPrefs

class StartGateTest : AppTest() {

    @Test
    fun firstRunGoesToAgreementThenRefusedLicenceToExpired() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil("agreement") { shadowOf(splash).nextStartedActivity?.component?.className == UserAgreementActivity::class.java.name }

        val agree = launch(UserAgreementActivity::class.java)
        agree.findViewById<View>(R.id.chkAgree).performClick()
        agree.findViewById<View>(R.id.btnAccept).performClick()
        val back = shadowOf(agree).nextStartedActivity
        // The agreement screen answers with this flag, and the intent it started is reused below
        // to rebuild the splash.
        assertTrue(back.getBooleanExtra(SplashActivity.EXTRA_AFTER_AGREE, false))

        val gate = Robolectric.buildActivity(SplashActivity::class.java, back).setup().get()
        var next: Intent? = null
        waitUntil("expired") { next = shadowOf(gate).nextStartedActivity; next != null }
        assertEquals(ExpiredActivity::class.java.name, next!!.component!!.className)
        val expired = launch(ExpiredActivity::class.java)
        assertTrue(expired.text(R.id.expiredMsg).contains("到期"))
        assertTrue(AppPrefs.isLicenseExpiredCached(app))
    }

    @Test
    fun bannedUserGoesToBannedWithReason() {
        login("bob")
        server.ban("bob", "违规分享资源")
        // acceptPrivacy together with the extra skips the agreement step, so the gate goes
        // straight to its checks.
        AppPrefs.acceptPrivacy(app)
        val gate = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(app, SplashActivity::class.java).putExtra(SplashActivity.EXTRA_AFTER_AGREE, true)).setup().get()
        var next: Intent? = null
        waitUntil("banned") { next = shadowOf(gate).nextStartedActivity; next != null }
        assertEquals(BannedActivity::class.java.name, next!!.component!!.className)
        // BannedActivity is launched with the very intent the gate produced, so whatever that
        // intent carried reaches the screen.
        val banned = launch(BannedActivity::class.java, next!!)
        assertTrue(banned.text(R.id.banReason).contains("违规分享资源"))
    }
}
