/*
 * Fetches TransferStats for the given token through ApiClient, adding no logic.
 */
package top.tormelor.kuaidui.ui

import top.tormelor.kuaidui.net.ApiClient

suspend fun loadTransferStats(token: String): ApiClient.TransferStats {
    return ApiClient.fetchTransferStats(token)
}
