package com.hnyf.yunbei.base

import android.app.Application
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mm.opensdk.utils.WechatSp
import com.xiangzi.libcommon.AppGlobals

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppGlobals.application = this
    }

    companion object {
        /**
         * The WeChat API for the app id that WxShareHelper.saveWxConfig saved last. No signature
         * check: nothing in the app holds WeChat's signature.
         */
        fun getWxApi(): IWXAPI {
            val appId = WechatSp.with(AppGlobals.application).getWxAppIdValue()
            val api = WXAPIFactory.createWXAPI(AppGlobals.application, appId, false)
            api.registerApp(appId)
            return api
        }
    }
}
