/*
 * Sends user and pass to ApiClient.login and returns its LoginResult unchanged.
 */
package top.tormelor.kuaidui.ui

import top.tormelor.kuaidui.net.ApiClient

suspend fun loginRequest(user: String, pass: String): ApiClient.LoginResult {
    return ApiClient.login(user, pass)
}
