package app.share.imagetasks

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneSession
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneTimeline
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Random

/** WeChat is the package com.tencent.mm registered here; what it receives is the Intent the SDK starts. */
@RunWith(RobolectricTestRunner::class)
class WxShareHelperTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun installWeChat() {
        val info = PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT) }
            }
        }
        shadowOf(app.packageManager).installPackage(info)
    }

    @Test fun job1_sharesText() = inBothScenes({ shareTextToWx(ID, PKG, "hello") }, { shareTextToWxTimeline(ID, PKG, "hello") }) {
        assertEquals("hello", (it.message.mediaObject as WXTextObject).text)
        assertEquals("hello", it.message.description)
    }

    @Test fun job2_sharesWebPageWithThumb() {
        val thumb = imageUrl(60, 40)
        inBothScenes({ shareUrlToWx(ID, PKG, "T", "D", thumb, "https://a.example/p") },
            { shareUrlToWxTimeline(ID, PKG, "T", "D", thumb, "https://a.example/p") }) {
            assertEquals("https://a.example/p", (it.message.mediaObject as WXWebpageObject).webpageUrl)
            assertTitleAndThumb(it, "webpage")
        }
    }

    @Test fun job3_sharesVideoWithThumb() {
        val thumb = imageUrl(60, 40)
        inBothScenes({ shareVideoToWx(ID, PKG, "T", "D", thumb, "https://a.example/v") },
            { shareVideoToWxTimeline(ID, PKG, "T", "D", thumb, "https://a.example/v") }) {
            assertEquals("https://a.example/v", (it.message.mediaObject as WXVideoObject).videoUrl)
            assertTitleAndThumb(it, "video")
        }
    }

    @Test fun job4_sharesDownloadedImage() {
        val image = imageUrl(60, 40)
        inBothScenes({ shareImageToWx(ID, PKG, image) }, { shareImageToWxTimeline(ID, PKG, image) }) { assertImage(it) }
    }

    @Test fun job5_sharesBitmapAndRecyclesIt() {
        val bitmaps = List(2) { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) } }
        inBothScenes({ shareBitmapToWx(ID, PKG, bitmaps[0]) }, { shareBitmapToWxTimeline(ID, PKG, bitmaps[1]) }) { assertImage(it) }
        assertTrue(bitmaps.all { it.isRecycled })
    }

    @Test fun job6_sharesMiniProgramToChat() {
        val req = share { shareMiniProgramToWx(ID, PKG, "gh_mini", "pages/a", "T", "D", imageUrl(60, 40), "https://a.example/m") }
        val mini = req.message.mediaObject as WXMiniProgramObject
        assertEquals(WXSceneSession, req.scene)
        assertEquals(listOf("gh_mini@app", "pages/a.html", "https://a.example/m"), listOf(mini.userName, mini.path, mini.webpageUrl))
        assertTitleAndThumb(req, "miniProgram")
    }

    @Test fun job7_withoutWeChatToastsAndSendsNothing() {
        shadowOf(app.packageManager).removePackage("com.tencent.mm")
        WxShareHelper.shareUrlToWx(ID, PKG, "T", "D", imageUrl(60, 40), "https://a.example/p")
        assertEquals("没有安装微信!", ShadowToast.getTextOfLatestToast())
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().gravity)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun thumbOf32kOrMoreIsDroppedAndTheShareStillGoes() {
        val req = share { shareUrlToWx(ID, PKG, "T", "D", imageUrl(400, 400, noise = true), "https://a.example/p") }
        assertNull(req.message.thumbData)
        assertEquals("https://a.example/p", (req.message.mediaObject as WXWebpageObject).webpageUrl)
    }

    @Test fun imageThatCannotBeDownloadedOrDecodedSendsNothing() {
        WxShareHelper.shareImageToWx(ID, PKG, tmp.root.toURI().toString() + "missing.png")
        WxShareHelper.shareImageToWx(ID, PKG, tmp.newFile("not-an-image.png").apply { writeText("text") }.toURI().toString())
        val deadline = System.currentTimeMillis() + 1_500
        while (System.currentTimeMillis() < deadline) {
            assertNull(shadowOf(app).nextStartedActivity)
            Thread.sleep(20)
        }
    }

    @Test fun eachShareGoesOutUnderItsOwnAppId() {
        for (id in listOf("wxFirst", "wxSecond")) {
            WxShareHelper.shareTextToWx(id, PKG, "hi")
            assertTrue(receivedIntent().getStringExtra("_mmessage_content")!!.endsWith("appid=$id"))
        }
    }

    private fun inBothScenes(chat: WxShareHelper.() -> Unit, moments: WxShareHelper.() -> Unit, check: (SendMessageToWX.Req) -> Unit) {
        for ((scene, call) in listOf(WXSceneSession to chat, WXSceneTimeline to moments)) {
            val req = share(call)
            assertEquals(scene, req.scene)
            check(req)
        }
    }

    private fun assertTitleAndThumb(req: SendMessageToWX.Req, type: String) {
        assertTrue(req.transaction, req.transaction.matches(Regex("$type\\d+")))
        assertEquals(listOf("T", "D"), listOf(req.message.title, req.message.description))
        assertSize(req.message.thumbData)
    }

    private fun assertImage(req: SendMessageToWX.Req) {
        assertTrue(req.transaction, req.transaction.matches(Regex("img\\d+")))
        assertSize((req.message.mediaObject as WXImageObject).imageData)
        assertSize(req.message.thumbData)
    }

    private fun assertSize(bytes: ByteArray) {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(listOf(60, 40), listOf(bitmap.width, bitmap.height))
    }

    private fun imageUrl(width: Int, height: Int, noise: Boolean = false): String {
        val random = Random(1)
        val pixels = IntArray(width * height) { if (noise) random.nextInt() or Color.BLACK else Color.BLUE }
        val file = tmp.newFile()
        file.outputStream().use { Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.toURI().toString()
    }

    private fun share(call: WxShareHelper.() -> Unit): SendMessageToWX.Req {
        WxShareHelper.call()
        return SendMessageToWX.Req().apply { fromBundle(receivedIntent().extras) }
    }

    private fun receivedIntent(): Intent {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(app).nextStartedActivity?.let { return it }
            check(System.currentTimeMillis() < deadline) { "nothing sent to WeChat" }
            Thread.sleep(20)
        }
    }

    private companion object {
        const val ID = "wxApp"
        const val PKG = "com.app"
    }
}
