/*
 * Walks the launch flow of a new user. The test starts SplashActivity with a launcher intent and
 * then alternates between waiting for the next started activity and acting on the agreement
 * screen. Each screen it reaches is printed by show.
 */
package top.tormelor.kuaidui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import top.tormelor.kuaidui.ui.SplashActivity

/**
 * The app's start, as its users' host runs it (README: `mvn -q test -Dtest=StartApp`; kept out of
 * the suite): the stand-in server, the app pointed at it by its setting, the launcher's activity,
 * a new user at the agreement; each screen it reaches is printed with its visible texts.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        println("stand-in server: ${server.baseUrl()}")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // There are four steps: 0 waits for the splash to hand over (to the agreement for a new
        // user), 1 accepts, 2 waits for the new splash to hand over, and 3 only prints the last
        // screen.
        for (step in 0 until 4) {
            show(screen)
            if (step == 0 || step == 2) {
                var next: Intent? = null
                waitUntil("the next screen") { next = shadowOf(screen).nextStartedActivity; next != null }
                // The activity class is read from the started intent's component, so the test
                // follows whichever screen the app chose.
                screen = Robolectric.buildActivity(Class.forName(next!!.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            } else if (step == 1) {
                screen.findViewById<View>(R.id.chkAgree).performClick()
                println("> tick the agreement, tap accept")
                screen.findViewById<View>(R.id.btnAccept).performClick()
                // Accepting is expected to start the splash again, so the intent is read at once
                // and built as SplashActivity.
                val next = shadowOf(screen).nextStartedActivity
                screen = Robolectric.buildActivity(SplashActivity::class.java, next).setup().get()
            }
        }
    }

    private fun show(a: Activity) {
        println("\n== ${a.javaClass.simpleName} ==")
        fun walk(v: View) {
            // Hidden views and their children are skipped, so only what a user would see is
            // printed.
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) println("  ${v.text}")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
    }
}
