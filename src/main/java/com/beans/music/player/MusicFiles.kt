/*
 * Saves, checks and deletes files in the desktop music directory. It picks a free name and writes
 * through a temporary file, so a failed write leaves nothing under the final name.
 */
package com.beans.music.player

import com.beans.music.core.DesktopPaths

import java.io.File
import java.io.OutputStream

/**
 * 桌面端音乐目录下的文件写入、检查与删除。
 */
object MusicFiles {

    /** 在音乐目录写 [fileName]；同名自动加「 (n)」避让。返回最终绝对路径。 */
    fun write(fileName: String, mime: String, write: (OutputStream) -> Unit): String {
        val dir = DesktopPaths.musicDir
        var target = File(dir, fileName)
        var n = 2
        // Example: if song.mp3 is taken, it tries "song (2).mp3" and then "song (3).mp3"; a name
        // without a dot gets no extension.
        while (target.exists()) {
            val ext = fileName.substringAfterLast('.', "")
            target = File(dir, fileName.substringBeforeLast('.') + " (" + n + ")" + (if (ext.isEmpty()) "" else ".$ext"))
            n++
        }
        // 先写 .part 临时文件，写成功后再改名为正式名；失败时删除临时文件
        val part = File(target.path + ".part")
        try {
            part.outputStream().use { write(it) }
            if (!part.renameTo(target)) error("无法保存文件")
        } catch (e: Exception) {
            part.delete()
            throw e
        }
        return target.absolutePath
    }

    /**
     * A zero-length file counts as absent.
     */
    fun exists(path: String): Boolean = File(path).let { it.exists() && it.length() > 0 }

    fun delete(path: String) { File(path).delete() }
}
