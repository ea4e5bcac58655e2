/*
 * Calls ApiClient.unbindDevice and discards any Exception, so callers never see a failure.
 */
package top.tormelor.kuaidui.ui

import top.tormelor.kuaidui.net.ApiClient

suspend fun unbindDeviceRequest(token: String, code: String) {
    try {
        ApiClient.unbindDevice(token, code)
    } catch (e: Exception) {
    }
}
