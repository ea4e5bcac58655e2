/*
 * Works out which Bluetooth-scan permissions are still missing and builds a launcher that requests
 * them and reports one combined result; the array from needed is what the launcher is given.
 */
package top.tormelor.kuaidui.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/** 申请 BLE 扫描所需权限。*/
object BlePermission {

    /** 返回缺失权限；空数组表示已全部授予。*/
    fun needed(fragment: Fragment): Array<String> {
        val perms = mutableListOf<String>()
        // On Android 12 (API 31) and later, scan and connect are runtime permissions; fine
        // location is checked on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms += Manifest.permission.BLUETOOTH_SCAN
            perms += Manifest.permission.BLUETOOTH_CONNECT
        }
        perms += Manifest.permission.ACCESS_FINE_LOCATION
        val missing = perms.filter {
            ContextCompat.checkSelfPermission(fragment.requireContext(), it) !=
                PackageManager.PERMISSION_GRANTED
        }
        return missing.toTypedArray()
    }

    /**
     * Register while the fragment is being initialized or created. The callback reports true only
     * when every requested permission was granted.
     */
    fun register(fragment: Fragment, onResult: (granted: Boolean) -> Unit): ActivityResultLauncher<Array<String>> =
        fragment.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result -> onResult(result.values.all { it }) }
}
