/*
 * Passes platform and current version to ApiClient.checkAppVersion and returns its AppVersionInfo.
 */
package top.tormelor.kuaidui.ui

import top.tormelor.kuaidui.net.ApiClient

suspend fun checkAppVersionInfo(platform: String, current: Int): ApiClient.AppVersionInfo {
    return ApiClient.checkAppVersion(platform, current)
}
