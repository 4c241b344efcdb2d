package app.share.imagetasks

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The README's example: the host's part only. WeChat is the package com.tencent.mm registered
 * here, and what it would receive is the Intent that is started. Run: mvn -B test -Dtest=ShareExample
 */
@RunWith(RobolectricTestRunner::class)
class ShareExample {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT) }
            }
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val thumb = File.createTempFile("thumb", ".png")
        thumb.outputStream().use { picture(120, 80).compress(Bitmap.CompressFormat.PNG, 100, it) }

        WxShareHelper.shareUrlToWx("wxExampleAppId", "com.example.app", "Title", "Description", thumb.toURI().toString(), "https://example.com/page")
        var sent: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (sent == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            sent = shadowOf(app).nextStartedActivity
        }
        val req = SendMessageToWX.Req().apply { fromBundle(sent!!.extras) }
        println("WeChat SDK share: scene=${req.scene} transaction=${req.transaction} title=${req.message.title} description=${req.message.description} thumb=${req.message.thumbData?.size} bytes")

        runBlocking { ShareWeChatImageTask(picture(300, 200), activity).share() }
        val task = shadowOf(app).nextStartedActivity
        println("Share screen: component=${task.component?.flattenToShortString()} action=${task.action} type=${task.type} stream=${task.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)}")
    }

    private fun picture(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
}
