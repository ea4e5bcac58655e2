/*
 * Checks that generated R constants resolve to the expected names in the app's package, and that
 * the fade animation loads. This includes an id from the Coil library that is merged into the
 * app's resources.
 */
package top.tormelor.kuaidui

import android.view.animation.AnimationUtils
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun givenIdsNameTheirResources() {
        val ctx = RuntimeEnvironment.getApplication()
        val res = ctx.resources
        val p = "top.tormelor.kuaidui"
        assertEquals("$p:id/announcementBody", res.getResourceName(R.id.announcementBody))
        assertEquals("$p:layout/activity_main", res.getResourceName(R.layout.activity_main))
        assertEquals("$p:style/Theme.Kuaidui", res.getResourceName(R.style.Theme_Kuaidui))
        assertEquals("$p:anim/fade_smooth_in", res.getResourceName(R.anim.fade_smooth_in))
        assertEquals("$p:color/primary", res.getResourceName(R.color.primary))
        assertEquals("$p:menu/bottom_nav", res.getResourceName(R.menu.bottom_nav))
        // The library's id is reported under the app's package name, because dependency resources
        // are merged into the app.
        assertEquals("$p:id/coil_request_manager", res.getResourceName(coil.base.R.id.coil_request_manager))
        // The animation is parsed as well as named, so a malformed fade_smooth_in file fails here.
        assertNotNull(AnimationUtils.loadAnimation(ctx, R.anim.fade_smooth_in))
    }
}
