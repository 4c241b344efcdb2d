package com.tencent.mm.opensdk.utils

import android.content.Context

/** The WeChat app id and package of the latest share, kept in SharedPreferences. */
class WechatSp private constructor(context: Context) {
    private val sp = context.getSharedPreferences("wechat_sp", Context.MODE_PRIVATE)

    fun putWxAppIdValue(value: String) = sp.edit().putString(WX_APP_ID, value).apply()

    fun putWxAppPkgValue(value: String) = sp.edit().putString(WX_APP_PKG, value).apply()

    fun getWxAppIdValue(): String? = sp.getString(WX_APP_ID, null)

    companion object {
        private const val WX_APP_ID = "wx_app_id"
        private const val WX_APP_PKG = "wx_app_pkg"

        fun with(context: Context) = WechatSp(context)
    }
}
