/*
 * Exercises the information screens (about, changelog, and the guide reached from the mine tab)
 * with the server both up and down. The open helper takes the intent that the previous screen
 * started, checks its target class and launches it. Robolectric only records started activities
 * and does not create them, which is why this step is needed.
 */
package top.tormelor.kuaidui.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.R

class InfoScreensTest : AppTest() {

    private fun <T : Activity> open(from: Activity, cls: Class<T>): T {
        val next: Intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return launch(cls, next)
    }

    @Test
    fun aboutShowsQqGroupFromConfigAndOpensAgreement() {
        val about = launch(AboutActivity::class.java)
        // The loading placeholder disappearing marks the config request as finished, whether it
        // produced the configured value or the fallback.
        waitUntil("qq group") { !about.text(R.id.qqGroupText).contains("加载中") }
        assertEquals("QQ 交流群：100200300", about.text(R.id.qqGroupText))

        about.findViewById<View>(R.id.btnPrivacy).performClick()
        val page = open(about, SimpleTextActivity::class.java)
        assertEquals("用户协议与隐私政策", page.text(R.id.titleView))
        assertEquals(UserAgreementActivity.AGREEMENT_TEXT, page.text(R.id.bodyView))
    }

    @Test
    fun changelogListsHistory() {
        val log = launch(ChangelogActivity::class.java)
        waitUntil("history") { log.text(R.id.bodyView) != "加载中…" }
        val body = log.text(R.id.bodyView)
        assertTrue(body, body.startsWith("当前版本：1.8.5 (50)"))
        // Each entry block is located with indexOf, so its date and text must appear exactly as
        // laid out, joined by newlines.
        val v50 = body.indexOf("v1.8.5 (50)\n2025-03-01\n新增作文上传与投诉交流")
        val v48 = body.indexOf("v1.8.3 (48)\n2025-01-20\n商店支持离线缓存")
        val v45 = body.indexOf("v1.8.0 (45)\n2024-11-05\n首个公开版本。")
        // Requiring v50 > 0 places the current-version header before the first entry, and the
        // increasing offsets enforce newest-first order.
        assertTrue(body, v50 > 0 && v48 > v50 && v45 > v48)
        assertTrue(body.endsWith("首个公开版本。"))
    }

    @Test
    fun guideFromMineOpensSimpleText() {
        // The guide must open with the server stopped, so its text cannot depend on a request.
        server.stop()
        val main = launch(MainActivity::class.java)
        val mine = main.supportFragmentManager.findFragmentByTag("mine")!!
        mine.requireView().findViewById<View>(R.id.btnGuide).performClick()
        val page = open(main, SimpleTextActivity::class.java)
        assertEquals("新手引导", page.text(R.id.titleView))
        // Both the title view and the activity title carry the page name.
        assertEquals("新手引导", page.title)
        val body = page.text(R.id.bodyView)
        assertTrue(body, body.startsWith("新手引导 · 快对 AI\n\n1. ") && body.contains("6 位设备码"))
        page.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun serverDownShowsFallbacks() {
        server.stop()
        val about = launch(AboutActivity::class.java)
        val log = launch(ChangelogActivity::class.java)
        waitUntil("fallbacks") { !about.text(R.id.qqGroupText).contains("加载中") && log.text(R.id.bodyView) != "加载中…" }
        assertEquals("QQ 交流群：请稍后在后台「应用配置」中设置", about.text(R.id.qqGroupText))
        // A failed changelog load replaces the placeholder with an error-prefixed message.
        assertTrue(log.text(R.id.bodyView).startsWith("加载失败："))
    }
}
