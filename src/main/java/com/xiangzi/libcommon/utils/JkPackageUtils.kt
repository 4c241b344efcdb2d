package com.xiangzi.libcommon.utils

import android.content.pm.PackageManager
import com.xiangzi.libcommon.AppGlobals

object JkPackageUtils {
    /** True when the package manager knows the package. */
    fun checkApkExits(packageName: String): Boolean = try {
        AppGlobals.application.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
