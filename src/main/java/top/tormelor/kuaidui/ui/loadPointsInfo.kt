/*
 * Fetches PointsInfo for the given token through ApiClient, adding no logic.
 */
package top.tormelor.kuaidui.ui

import top.tormelor.kuaidui.net.ApiClient

suspend fun loadPointsInfo(token: String): ApiClient.PointsInfo {
    return ApiClient.fetchPointsInfo(token)
}
