/*
 * Sets up process-wide state at launch: the API base address, the interconnect hub with its auth
 * poller, and crash logging.
 */
package top.tormelor.kuaidui

import android.app.Application
import android.util.Log
import top.tormelor.kuaidui.bt.InterconnectHub
import top.tormelor.kuaidui.net.AppPrefs

class KuaiduiApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 读取并应用 API 地址；本机/旧域名或错误后缀会被重置为默认地址
        AppPrefs.applyApiBase(this)
        // 全局互联（应用启动时开启）
        try {
            InterconnectHub.start(this)
            InterconnectHub.startAuthPoller()
        } catch (e: Exception) {
            // A failure to start interconnect is only logged, so startup continues without it.
            Log.e("", "interconnect: ${e.message}")
        }
        // Captured before replacement so each logged crash is still passed on to the earlier
        // handler.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Log.e("", "uncaught on ${t.name}${e.message}", e)
            default?.uncaughtException(t, e)
        }
    }
}
