/*
 * Checks ApiClient against the test server. A valid token is accepted, and a refusal surfaces the
 * server's message as a RuntimeException. applyApiBase keeps a saved loopback base but resets
 * localhost to the default.
 */
package top.tormelor.kuaidui.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import top.tormelor.kuaidui.AppTest

class ApiClientTest : AppTest() {

    @Test
    fun tokenGoesAsBearerAndRefusalThrowsItsMsg() {
        val token = ApiClient.login("erin", "pw123").token
        assertEquals(10, ApiClient.fetchPointsInfo(token).uploadCost)
        // Prefixing x makes the token invalid, so the refusal message 未登录 is thrown.
        assertEquals("未登录", assertThrows(RuntimeException::class.java) { ApiClient.fetchPointsInfo("x$token") }.message)
        assertEquals("商品不存在", assertThrows(RuntimeException::class.java) { ApiClient.createOrder(token, 99) }.message)
    }

    @Test
    fun savedLoopbackBaseSurvivesApplyWhileLocalhostIsReset() {
        AppPrefs.applyApiBase(app)
        assertEquals(server.baseUrl(), AppPrefs.apiBase(app))
        // Three products confirm that calls really go to the kept base.
        assertEquals(3, ApiClient.fetchProducts().size)
        AppPrefs.setApiBase(app, "http://localhost:8080")
        AppPrefs.applyApiBase(app)
        assertEquals(AppPrefs.normalizeApiBase(""), AppPrefs.apiBase(app)) // the default base
    }
}
