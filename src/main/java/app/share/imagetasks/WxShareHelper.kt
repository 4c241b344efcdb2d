/*
 * Builds WeChat share requests for text, web links, videos, images, bitmaps and mini programs, and
 * sends each to either the chat scene or the timeline scene through the app's shared WeChat API.
 * Every share first checks that the package named by wxPackageName is installed and shows a toast
 * if it is not, then records the app id and package through saveWxConfig. Link, video, image and
 * mini-program shares fetch or compress media inside a GlobalScope coroutine and call sendReq from
 * there, while text shares build and send on the caller's thread. Thumbnails come from
 * downloadThumb or compressBitmap and are attached only when they are 1 to 32767 bytes long.
 */
package app.share.imagetasks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import app.share.ShareApi
import com.hnyf.yunbei.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.utils.WechatSp
import com.xiangzi.libcommon.AppGlobals
import com.xiangzi.libcommon.utils.JkPackageUtils
import com.xiangzi.libcommon.utils.JkToastUtils
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Singleton implementing ShareApi, so every caller shares the one wxPackageName value and there is
 * no per-instance state.
 */
object WxShareHelper:ShareApi {
    /**
     * The package that every share method probes before sending; the shareWxPackageName arguments
     * are stored by saveWxConfig but are not used for this check, so changing this var changes
     * which app must be installed.
     */
    var wxPackageName = "com.tencent.mm"

    /**
     * Sends a video link to the timeline scene; the thumbnail download and the send happen later
     * on a background coroutine, so this returns before the request reaches WeChat and reports no
     * result.
     */
    override fun shareVideoToWxTimeline(shareWxAppId: String,shareWxPackageName:String, shareTitle: String, shareContent: String, shareThumbUrl: String, shareUrl: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            // GlobalScope is not bound to any screen, so the download and the send still run if
            // the caller finishes first; work hops from the IO pool to Default for the download
            // and comes back for sendReq.
            GlobalScope.launch(Dispatchers.IO) {
                val thumbBytes = withContext(Dispatchers.Default) {
                    downloadThumb(shareThumbUrl)
                }
                val video = WXVideoObject()
                video.videoUrl = shareUrl

                val msg = WXMediaMessage(video).apply {
                    title = shareTitle
                    description = shareContent
                    // downloadThumb returns an empty array on any failure or when its JPEG is
                    // 32768 bytes or more, so the lower bound drops the thumbnail and the request
                    // still goes out; e.g. a 40000-byte compressed thumb becomes empty and the
                    // message carries only title, description and link.
                    if (thumbBytes.size in 1..32767) {
                        thumbData = thumbBytes // 最大32k
                    }
                }
                val req = SendMessageToWX.Req().apply {
                    // The transaction is the type tag plus the current millis, e.g. "video" with
                    // 12345 gives "video12345", so requests sent in different milliseconds get
                    // distinct tags.
                    transaction = appendTimestamp("video")
                    message = msg
                    // WXSceneTimeline posts to the timeline; the ToWx variants below differ from
                    // their ToWxTimeline twins only in using WXSceneSession.
                    scene = SendMessageToWX.Req.WXSceneTimeline
                }
                MyApplication.getWxApi().sendReq(req)
            }
        } else {
            // Reached only when the install check fails; nothing is saved and no coroutine is
            // started.
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Same flow as the video share, but wraps shareUrl in a WXWebpageObject and tags the
     * transaction "webpage".
     */
    override fun shareUrlToWxTimeline(shareWxAppId: String,shareWxPackageName:String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            GlobalScope.launch(Dispatchers.IO) {
                //这里使用协程，耗时放在非UI线程里
                val thumbBytes = withContext(Dispatchers.Default) {
                    downloadThumb( shareImageUrl)
                }
                val webpage = WXWebpageObject()
                webpage.webpageUrl = shareUrl
                val msg = WXMediaMessage(webpage).apply {
                    title = shareTitle
                    description = shareContent
                    if (thumbBytes.size in 1..32767) {
                        thumbData = thumbBytes // 最大32k
                    }
                }
                val req = SendMessageToWX.Req()
                req.message = msg
                req.transaction = appendTimestamp("webpage")
                req.scene = SendMessageToWX.Req.WXSceneTimeline

                MyApplication.getWxApi().sendReq(req)

            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    override fun shareVideoToWx(shareWxAppId: String,shareWxPackageName:String, shareTitle: String, shareContent: String, shareThumbUrl: String, shareUrl: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            GlobalScope.launch(Dispatchers.IO) {
                val thumbBytes = withContext(Dispatchers.Default) {
                    downloadThumb(shareThumbUrl)
                }
                val video = WXVideoObject()
                video.videoUrl = shareUrl
                val msg = WXMediaMessage(video).apply {
                    title = shareTitle
                    description = shareContent
                    if (thumbBytes.size in 1..32767) {
                        thumbData = thumbBytes // 最大32k
                    }
                }
                val req = SendMessageToWX.Req().apply {
                    transaction = appendTimestamp("video")
                    message = msg
                    scene = SendMessageToWX.Req.WXSceneSession
                }

                MyApplication.getWxApi().sendReq(req)
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Writes the app id and package into WechatSp; each share calls it after the install check and
     * before building the request, so the stored pair is whatever the most recent share passed in.
     */
    fun saveWxConfig(shareWxAppId:String,shareWxPackageName: String){
        WechatSp.with(AppGlobals.getApplication()).putWxAppIdValue(shareWxAppId)
        WechatSp.with(AppGlobals.getApplication()).putWxAppPkgValue(shareWxPackageName)
    }

    /**
     * Runs entirely on the caller's thread with no download, and sets no transaction, so this
     * request carries no tag from appendTimestamp.
     */
    override fun shareTextToWxTimeline(shareWxAppId: String,shareWxPackageName:String, shareContent: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            val textObj = WXTextObject()
            textObj.text = shareContent
            val msg = WXMediaMessage().apply {
                mediaObject = textObj
                // The same string serves as both the text object's body and the message
                // description.
                description = shareContent
            }
            val req = SendMessageToWX.Req().apply {
                message = msg
                scene = SendMessageToWX.Req.WXSceneTimeline
            }
            MyApplication.getWxApi().sendReq(req)
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Downloads the full image, derives a thumbnail from that same bitmap with compressBitmap, and
     * sends the decoded bitmap as the image object.
     */
    override fun shareImageToWxTimeline(shareWxAppId: String,shareWxPackageName:String, shareImageUrl: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            GlobalScope.launch(Dispatchers.IO) {
                val bitmap = withContext(Dispatchers.Default) {
                    downloadBitmap(shareImageUrl)
                }
                // A failed download or an undecodable image ends the coroutine here; no toast is
                // shown and no request is sent.
                if (bitmap == null) return@launch
                val thumbBytes = withContext(Dispatchers.Default) {
                    // recycle is false because the bitmap is still needed for WXImageObject on the
                    // next step; unlike downloadThumb this result has no 32768 cap, so the range
                    // check below is the only size limit, e.g. a 50000-byte JPEG is simply not
                    // attached.
                    compressBitmap(bitmap,false)
                }
                Log.i("TAG","协程测试:thumbBytes="+thumbBytes)
                // Built while the bitmap is still live; the recycle inside the request block runs
                // only after this line.
                val img = WXImageObject(bitmap)
                val msg = WXMediaMessage().apply {
                    if (thumbBytes.size in 1..32767) thumbData =
                        thumbBytes // 最大32k
                    mediaObject = img

                }
                val req = SendMessageToWX.Req().apply {
                    transaction = appendTimestamp("img")
                    // The isRecycled guard skips a second recycle on an already freed bitmap;
                    // after this point the bitmap must not be read again.
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    message = msg
                    scene = SendMessageToWX.Req.WXSceneTimeline
                }
                MyApplication.getWxApi().sendReq(req)
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Chat-scene twin of shareTextToWxTimeline, likewise synchronous and without a transaction
     * tag.
     */
    override fun shareTextToWx(shareWxAppId: String,shareWxPackageName:String, shareContent: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            val textObj = WXTextObject()
            textObj.text = shareContent
            val msg = WXMediaMessage().apply {
                mediaObject = textObj
                description = shareContent
            }
            val req = SendMessageToWX.Req().apply {
                message = msg
                scene = SendMessageToWX.Req.WXSceneSession
            }
            MyApplication.getWxApi().sendReq(req)
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Chat-scene twin of shareUrlToWxTimeline.
     */
    override fun shareUrlToWx(shareWxAppId: String,shareWxPackageName:String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            GlobalScope.launch(Dispatchers.IO) {
                //这里使用协程，耗时放在非UI线程里
                val thumbBytes = withContext(Dispatchers.Default) {
                    downloadThumb(shareImageUrl)
                }
                val webpage = WXWebpageObject()
                webpage.webpageUrl = shareUrl
                val msg = WXMediaMessage(webpage).apply {
                    title = shareTitle
                    description = shareContent
                    if (thumbBytes.size in 1..32767) {
                        thumbData = thumbBytes // 最大32k
                    }
                }
                val req = SendMessageToWX.Req()
                req.message = msg
                req.transaction = appendTimestamp("webpage")
                req.scene = SendMessageToWX.Req.WXSceneSession

                MyApplication.getWxApi().sendReq(req)

            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Shares a caller-supplied bitmap instead of downloading one; the coroutine recycles it, so
     * the caller's bitmap is unusable once the coroutine has run.
     */
    override fun shareBitmapToWxTimeline(shareWxAppId: String,shareWxPackageName:String, bitmap: Bitmap) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            // The catch covers saveWxConfig and the launch call; exceptions thrown later inside
            // the coroutine body do not reach this toast.
            try {
                saveWxConfig(shareWxAppId,shareWxPackageName)
                GlobalScope.launch(Dispatchers.IO) {
                    val thumbBytes = withContext(Dispatchers.Default) {
                        compressBitmap(bitmap,false)
                    }
                    Log.i("TAG","协程测试:thumbBytes="+thumbBytes)
                    val img = WXImageObject(bitmap)
                    val msg = WXMediaMessage().apply {
                        if (thumbBytes.size in 1..32767) thumbData = thumbBytes // 最大32k
                        mediaObject = img

                    }
                    val req = SendMessageToWX.Req().apply {
                        transaction = appendTimestamp("img")
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                        message = msg
                        scene = SendMessageToWX.Req.WXSceneTimeline
                    }
                    MyApplication.getWxApi().sendReq(req)
                }
            } catch (e: Exception) {
                JkToastUtils.showCenterToast("分享失败:"+e.message)
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Chat-scene twin of shareImageToWxTimeline, with the same silent stop when the download
     * yields null.
     */
    override fun shareImageToWx(shareWxAppId: String,shareWxPackageName:String, shareImageUrl: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            GlobalScope.launch(Dispatchers.IO) {
                //这里使用协程，耗时放在非UI线程里
                val bitmap = withContext(Dispatchers.Default) {
                    downloadBitmap(shareImageUrl)
                }
                if (bitmap == null) return@launch
                val thumbBytes = withContext(Dispatchers.Default) {
                    compressBitmap(bitmap,false)
                }
                Log.i("TAG","协程测试:thumbBytes="+thumbBytes)
                val img = WXImageObject(bitmap)
                val msg = WXMediaMessage().apply {
                    if (thumbBytes.size in 1..32767) thumbData = thumbBytes // 最大32k
                    mediaObject = img

                }
                val req = SendMessageToWX.Req().apply {
                    transaction = appendTimestamp("img")
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    message = msg
                    scene = SendMessageToWX.Req.WXSceneSession
                }
                MyApplication.getWxApi().sendReq(req)
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Chat-scene twin of shareBitmapToWxTimeline; it also recycles the bitmap it was given.
     */
    override fun shareBitmapToWx(shareWxAppId: String,shareWxPackageName:String, bitmap: Bitmap) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            try {
                saveWxConfig(shareWxAppId,shareWxPackageName)
                GlobalScope.launch(Dispatchers.IO) {
                    val thumbBytes = withContext(Dispatchers.Default) {
                        compressBitmap(bitmap,false)
                    }
                    Log.i("TAG","协程测试:thumbBytes="+thumbBytes)
                    val img = WXImageObject(bitmap)
                    val msg = WXMediaMessage().apply {
                        if (thumbBytes.size in 1..32767) thumbData = thumbBytes // 最大32k
                        mediaObject = img

                    }
                    val req = SendMessageToWX.Req().apply {
                        transaction = appendTimestamp("img")
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                        message = msg
                        scene = SendMessageToWX.Req.WXSceneSession
                    }
                    MyApplication.getWxApi().sendReq(req)
                }
            } catch (e: Exception) {
                JkToastUtils.showCenterToast("分享失败:"+e.message)
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }


    /**
     * Opens the URL, decodes the whole stream into a bitmap and returns it, or null if the URL is
     * malformed, the connection or read throws, or decodeStream cannot decode the data.
     */
    fun downloadBitmap(urlString: String): Bitmap? {
        var inputStream: InputStream? = null
        return try {
            val url = URL(urlString)
            val urlConnection = url.openConnection()
            inputStream = urlConnection.inputStream
            BitmapFactory.decodeStream(inputStream)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // Closed in finally so the stream is released on both the success and failure paths;
            // it stays null if the connection failed before a stream was obtained.
            inputStream?.close()
        }
    }

    /**
     * Downloads and decodes an image, then compresses it to a thumbnail JPEG; it returns an empty
     * array for any failure, so callers need only the size check.
     */
    fun downloadThumb( urlString: String): ByteArray {
        var inputStream: InputStream? = null
        return try {
            val url = URL(urlString)
            val urlConnection = url.openConnection()
            inputStream = urlConnection.inputStream
            // If decodeStream returns null, passing it to compressBitmap's non-null parameter
            // throws, and the catch below turns that into an empty array.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            // recycle is true here because nothing else holds this decoded bitmap once its bytes
            // are taken.
            val result = compressBitmap(bitmap,true)
            // Results of 32768 bytes and up are discarded, which lines up with the callers'
            // 1..32767 window.
            if (result.size < 32768) {
                result
            } else {
                ByteArray(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ByteArray(0)
        } finally {
            inputStream?.close()
        }
    }


    /**
     * Sends a mini program card to the chat scene; shareUrl is the fallback web page,
     * miniProgramId goes into userName and miniPath into path.
     */
    override fun shareMiniProgramToWx(shareWxAppId: String,shareWxPackageName: String,miniProgramId: String,miniPath: String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            GlobalScope.launch(Dispatchers.IO) {
                //这里使用协程，耗时放在非UI线程里
                val thumbBytes = withContext(Dispatchers.Default) {
                    downloadThumb(shareImageUrl)
                }
                val miniProgram = WXMiniProgramObject()
                miniProgram.webpageUrl = shareUrl //兼容低版本的网页链接
                // Always targets the release build of the mini program; no parameter selects
                // another type.
                miniProgram.miniprogramType =  WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
                miniProgram.userName = miniProgramId // 小程序的原始id
                miniProgram.path = miniPath //// 小程序的页面路径
                val msg = WXMediaMessage(miniProgram).apply {
                    title = shareTitle
                    description = shareContent
                    if (thumbBytes.size in 1..32767) {
                        thumbData = thumbBytes // 最大32k
                    }
                }
                val req = SendMessageToWX.Req()
                req.message = msg
                req.transaction = appendTimestamp("miniProgram")
                req.scene = SendMessageToWX.Req.WXSceneSession

                MyApplication.getWxApi().sendReq(req)

            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }


    /**
     * Encodes the bitmap as JPEG at quality 30 into memory; when recycle is true the source bitmap
     * is freed right after compressing, since its bytes are already in output.
     */
    fun compressBitmap(bitmap: Bitmap, recycle: Boolean): ByteArray {
        return try {
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, output)
            if (recycle) {
                bitmap.recycle()
            }
            val result = output.toByteArray()
            output.close()
            result
        } catch (e: Exception) {
            // Any exception yields an empty array, which the callers treat as no thumbnail.
            ByteArray(0)
        }

    }

    /**
     * Builds a transaction tag by appending System.currentTimeMillis to content; null gives only
     * the digits, e.g. null with 12345 yields "12345".
     */
    fun appendTimestamp(content: String?): String {
        return if (content == null) {
            "${System.currentTimeMillis()}"
        } else {
            "$content${System.currentTimeMillis()}"
        }
    }
}
