/*
 * Calls ApiClient.logout with the token, with no result or error handling.
 */
package top.tormelor.kuaidui.ui

import top.tormelor.kuaidui.net.ApiClient

suspend fun logoutRequest(token: String) {
    ApiClient.logout(token)
}
