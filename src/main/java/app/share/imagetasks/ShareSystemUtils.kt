package app.share.imagetasks

import android.graphics.Bitmap
import com.xiangzi.libcommon.AppGlobals
import java.io.File
import java.io.FileOutputStream

object ShareSystemUtils {
    /**
     * Writes the bitmap as a PNG into cache/share/, which the manifest's FileProvider paths cover.
     * Gives null when the file cannot be written.
     */
    fun saveBitmap(bitmap: Bitmap): File? = try {
        val dir = File(AppGlobals.application.cacheDir, "share")
        dir.mkdirs()
        val file = File(dir, "share_${System.currentTimeMillis()}.png")
        val saved = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (saved) file else null
    } catch (e: Exception) {
        null
    }
}
