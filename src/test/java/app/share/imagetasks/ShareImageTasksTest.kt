package app.share.imagetasks

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** WeChat's share screens are not registered here; the started Intent is what WeChat would receive. */
@RunWith(RobolectricTestRunner::class)
class ShareImageTasksTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private fun bitmap() = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)

    /** FileProvider caches its roots statically, and each Robolectric test has its own data folder. */
    @Before fun forgetEarlierTestsRoots() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @Test fun job8_sharesImageToWeChatChat() {
        for (share in listOf(suspend { ShareWeChatImageTask(bitmap(), activity).share() }, suspend { ShareWeChatImageCoroutine(activity, bitmap()).share() })) {
            runBlocking { share() }
            val intent = shadowOf(app).nextStartedActivity
            assertEquals("com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI", intent.component!!.flattenToString())
            assertSharesTheBitmap(intent)
        }
    }

    @Test fun job9_sharesImageToMoments() {
        for (share in listOf(suspend { SharePyqImageTask(bitmap(), activity).share() }, suspend { SharePyqImageCoroutine(activity, bitmap()).share() })) {
            runBlocking { share() }
            val intent = shadowOf(app).nextStartedActivity
            assertEquals("com.tencent.mm/com.tencent.mm.ui.tools.ShareToTimeLineUI", intent.component!!.flattenToString())
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
            assertSharesTheBitmap(intent)
        }
    }

    @Test fun withoutWeChatsScreenTheSystemChooserIsStarted() {
        shadowOf(app).checkActivities(true)
        val systemChooser = ComponentName("android", "com.android.internal.app.ChooserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(systemChooser)
        shadowOf(app.packageManager).addIntentFilterForActivity(systemChooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        runBlocking { ShareWeChatImageTask(bitmap(), activity).share() }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("分享", chooser.getStringExtra(Intent.EXTRA_TITLE))
        assertSharesTheBitmap(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!)
    }

    private fun assertSharesTheBitmap(intent: Intent) {
        assertEquals(listOf(Intent.ACTION_SEND, "image/*"), listOf(intent.action, intent.type))
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.hnyf.yunbei.ykkd_file_provider", "${uri.scheme}://${uri.authority}")
        val saved = app.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        assertEquals(listOf(30, 20), listOf(saved.width, saved.height))
    }
}
