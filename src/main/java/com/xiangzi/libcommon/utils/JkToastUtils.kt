package com.xiangzi.libcommon.utils

import android.view.Gravity
import android.widget.Toast
import com.xiangzi.libcommon.AppGlobals

object JkToastUtils {
    fun showCenterToast(msg: String) {
        val toast = Toast.makeText(AppGlobals.application, msg, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
