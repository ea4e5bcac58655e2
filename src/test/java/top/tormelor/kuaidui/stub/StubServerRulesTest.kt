package top.tormelor.kuaidui.stub

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import top.tormelor.kuaidui.AppTest
import top.tormelor.kuaidui.net.ApiClient

class StubServerRulesTest : AppTest() {

    @Test
    fun firstLoginCreatesTheNameAndAWrongPasswordIsRefused() {
        val first = ApiClient.login("frank", "pw123")
        assertEquals("frank", first.user.username)
        assertNotEquals(first.token, ApiClient.login("frank", "pw123").token)
        val e = assertThrows(RuntimeException::class.java) { ApiClient.login("frank", "wrong") }
        assertTrue(e.message!!.startsWith("账号或密码错误"))
    }

    @Test
    fun paidOrderStaysPendingUntilMarkedAndThePackFollowsIt() {
        val token = login("gina")
        val isbn = "9787000000017"
        val order = ApiClient.createOrder(token, 1)
        val pay = ApiClient.pay(token, order.outTradeNo)
        assertEquals("PENDING", pay.status)
        assertTrue(pay.payUrl.startsWith(server.baseUrl()))
        assertEquals("PENDING", ApiClient.orderStatus(token, order.outTradeNo))
        val refused = assertThrows(RuntimeException::class.java) { ApiClient.fetchTeachPack(isbn, token) }
        assertEquals("未购买该教辅，无法查看资源包", refused.message)

        server.markPaid(order.outTradeNo)
        assertEquals("PAID", ApiClient.orderStatus(token, order.outTradeNo))
        assertEquals(isbn, JSONObject(ApiClient.fetchTeachPack(isbn, token)).getString("isbn"))

        val free = ApiClient.createOrder(token, 3)
        assertEquals("PENDING", free.status)
        assertEquals("PAID", ApiClient.pay(token, free.outTradeNo).status)
    }
}
