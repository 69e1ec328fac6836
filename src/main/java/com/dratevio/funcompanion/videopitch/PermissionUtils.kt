/*
 * Checks one runtime permission for an activity and, when it is not granted, starts the system
 * request at once with request code 0. The user's answer is not returned here; the activity
 * receives it later in onRequestPermissionsResult, so false only means the request has been
 * started.
 */
package com.dratevio.funcompanion.videopitch

import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {
    /**
     * 检查权限，没有则请求
     * @return true=已授权，false=未授权
     */
    fun hasPermission(activity: Activity, permission: String):Boolean {
        "---android=${permission}".also { println(it) }
        return if (ContextCompat.checkSelfPermission(
                activity,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            requestPermission(activity, permission)
            false
        }
    }

    private fun requestPermission(activity: Activity, permission: String) {
        ActivityCompat.requestPermissions(
            activity, arrayOf(permission),
            0
        )
        // 讲权限授予的取消或者允许，在onRequestPermissionsResult函数中返回给了应用
    }
}
