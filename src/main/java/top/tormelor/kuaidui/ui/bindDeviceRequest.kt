/*
 * Forwards a device bind with token and code to ApiClient, returning its raw JSONObject.
 */
package top.tormelor.kuaidui.ui

suspend fun bindDeviceRequest(token: String, code: String): org.json.JSONObject {
    return top.tormelor.kuaidui.net.ApiClient.bindDevice(token, code)
}
