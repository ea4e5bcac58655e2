/*
 * Fetches pending auth items from ApiClient, always passing the fixed argument 0.
 */
package top.tormelor.kuaidui.ui

import top.tormelor.kuaidui.net.ApiClient

suspend fun pullAuthPending(): List<ApiClient.AuthPendingItem> {
    return ApiClient.fetchAuthPending(0)
}
