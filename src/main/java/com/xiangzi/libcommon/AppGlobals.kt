package com.xiangzi.libcommon

import android.app.Application

/** The running Application, set by the app's Application class when it is created. */
object AppGlobals {
    lateinit var application: Application

    @JvmName("application")
    fun getApplication(): Application = application
}
