package app.share

import android.graphics.Bitmap

/** What a share channel offers the app; WeChat's is app.share.imagetasks.WxShareHelper. */
interface ShareApi {
    fun shareTextToWx(shareWxAppId: String, shareWxPackageName: String, shareContent: String)
    fun shareTextToWxTimeline(shareWxAppId: String, shareWxPackageName: String, shareContent: String)
    fun shareUrlToWx(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String)
    fun shareUrlToWxTimeline(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String)
    fun shareVideoToWx(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareThumbUrl: String, shareUrl: String)
    fun shareVideoToWxTimeline(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareThumbUrl: String, shareUrl: String)
    fun shareImageToWx(shareWxAppId: String, shareWxPackageName: String, shareImageUrl: String)
    fun shareImageToWxTimeline(shareWxAppId: String, shareWxPackageName: String, shareImageUrl: String)
    fun shareBitmapToWx(shareWxAppId: String, shareWxPackageName: String, bitmap: Bitmap)
    fun shareBitmapToWxTimeline(shareWxAppId: String, shareWxPackageName: String, bitmap: Bitmap)
    fun shareMiniProgramToWx(shareWxAppId: String, shareWxPackageName: String, miniProgramId: String, miniPath: String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String)
}
