package app.share.imagetasks

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.xiangzi.libcommon.AppGlobals
import com.xiangzi.libcommon.utils.JkLogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class ShareWeChatImageTask(
    private val bitmap: Bitmap,
    private val activity: Activity
) {
    suspend fun share() {
        val data: File? = withContext(Dispatchers.IO) {
            // The file write runs on the IO dispatcher, off the caller's thread.
            ShareSystemUtils.saveBitmap(bitmap)
        }
        Log.i("TAG", "data = " + data?.path)
        // A null file from saveBitmap means nothing is shared.
        data?.let {
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //通过FileProvider创建一个content类型的Uri
                FileProvider.getUriForFile(
                    AppGlobals.application,
                    "com.hnyf.yunbei.ykkd_file_provider",
                    data
                )
            } else {
                Uri.fromFile(data)
            }
            val thread = Thread.currentThread()
            Log.d("AA", "协程测试 开始执行，线程：${thread.name}")
            try {
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //通过FileProvider创建一个content类型的Uri
                    FileProvider.getUriForFile(
                        AppGlobals.application,
                        "com.hnyf.yunbei.ykkd_file_provider",
                        data
                    )
                } else {
                    Uri.fromFile(data)
                }
                JkLogUtils.i("TAG","uri = $uri")
                val intent = Intent()
                intent.type = "image/*"
                val component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
                intent.component = component
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                // Throws if the fixed component is missing; the catch then opens the system
                // chooser.
                activity.startActivity(intent)
            } catch (ex: Exception) {
                JkLogUtils.i("TAG","error : ${ex.message}")
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "image/*"
                // This is the uri from before the try, since the one inside it is out of scope
                // here.
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(Intent.createChooser(shareIntent, "分享"))
            }

        }
    }
}
