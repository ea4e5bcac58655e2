/*
 * Tests three gate screens. The agreement screen keeps accept disabled until the box is ticked,
 * warns when accept is pressed without it, and records no acceptance on decline. The expired
 * screen stays open with its cached expiry flag both when renewal is still refused and when the
 * server is unreachable. The banned screen shows the reason from its intent, or a default reason.
 */
package top.tormelor.kuaidui.ui

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R
import top.tormelor.kuaidui.net.AppPrefs

class AgreementExpiredBannedTest : AppTest() {

    @Test
    fun acceptWithoutCheckboxWarnsAndDeclineFinishes() {
        val a = launch(UserAgreementActivity::class.java)
        val accept = a.findViewById<View>(R.id.btnAccept)
        assertFalse(accept.isEnabled)
        accept.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.txtWarning).visibility)
        assertEquals("请先阅读并同意协议", toast())
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(AppPrefs.isPrivacyAccepted(app))

        a.findViewById<View>(R.id.chkAgree).performClick()
        assertTrue(accept.isEnabled)
        assertEquals(View.GONE, a.findViewById<View>(R.id.txtWarning).visibility)

        a.findViewById<View>(R.id.btnDecline).performClick()
        assertTrue(a.isFinishing)
        assertFalse(AppPrefs.isPrivacyAccepted(app))
    }

    @Test
    fun expiredRetryStillRefusedKeepsPage() {
        val e = launch(ExpiredActivity::class.java)
        e.findViewById<View>(R.id.btnRetry).performClick()
        waitUntil("retry toast") { toast() == "仍未续订" }
        assertFalse(e.isFinishing)
        assertNull(shadowOf(e).nextStartedActivity)
        assertTrue(e.text(R.id.expiredMsg).contains("2024-12-31 到期"))
        assertEquals("联系作者", e.text(R.id.btnContact))
        assertTrue(AppPrefs.isLicenseExpiredCached(app))

        // With the server stopped the retry fails, and the toast is reset so the wait sees only
        // the new one.
        server.stop()
        ShadowToast.reset()
        e.findViewById<View>(R.id.btnRetry).performClick()
        waitUntil("failure toast") { toast() != null }
        assertFalse(e.isFinishing)
        // A network failure leaves the cached expired flag set rather than clearing it.
        assertTrue(AppPrefs.isLicenseExpiredCached(app))
    }

    @Test
    fun bannedShowsReasonAndExitFinishes() {
        val b = launch(BannedActivity::class.java, BannedActivity.intent(app, "恶意退款"))
        assertEquals("原因：恶意退款", b.text(R.id.banReason))
        b.findViewById<View>(R.id.btnExit).performClick()
        assertTrue(b.isFinishing)

        // When launched without a reason, the screen falls back to its default text.
        val plain = launch(BannedActivity::class.java)
        assertEquals("原因：违反平台规则，已被禁止使用快对 AI", plain.text(R.id.banReason))
    }
}
