/*
 * Resolves resource ids to classpath paths through two fixed tables and loads the files. painter
 * decodes drawables, parsing XML as vectors and everything else as Skia bitmaps, and caches the
 * result per path within the composition. font reads the bytes again on every call. Every lookup
 * throws for an id missing from its table, and bytes throws when the path is not on the classpath.
 */
package com.beans.music.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadXmlImageVector
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import com.beans.music.R
import org.xml.sax.InputSource

/**
 * 桌面端按 id 取资源：id 到 classpath 路径的对照表在这里手动登记。
 */
object DesktopResources {
    /**
     * The file extension picks the decoder in painter: only paths ending in .xml are parsed as
     * vectors.
     */
    private val drawables = mapOf(
        R.drawable.app_logo to "drawable/app_logo.png",
        R.drawable.brand_applemusic to "drawable/brand_applemusic.xml",
        R.drawable.brand_kugou to "drawable/brand_kugou.png",
        R.drawable.brand_netease to "drawable/brand_netease.png",
        R.drawable.brand_qq to "drawable/brand_qq.png",
        R.drawable.brand_spotify to "drawable/brand_spotify.xml",
        R.drawable.splash_cat to "drawable/splash_cat.png",
        R.drawable.splash_dog to "drawable/splash_dog.png",
    )

    private val fonts = mapOf(
        R.font.sacramento to "font/sacramento.ttf",
    )

    /** 从 classpath 读出整个资源文件，找不到时抛异常。 */
    fun bytes(path: String): ByteArray =
        DesktopResources::class.java.classLoader.getResourceAsStream(path)?.use { it.readBytes() }
            ?: error("找不到资源 $path")

    /**
     * 取图片资源的 [Painter]（按路径 [remember]）：`.xml` 按矢量图解析，其余按位图解码。
     */
    @Composable
    fun painter(id: Int): Painter {
        // checkNotNull throws IllegalStateException for an unregistered id, so the failure
        // surfaces during composition.
        val path = checkNotNull(drawables[id]) { "没有这个图片资源：$id" }
        return if (path.endsWith(".xml")) {
            // XML vector 解析成 ImageVector 后再包成 Painter
            val density = LocalDensity.current
            // Keyed on path only, so the density captured at first load keeps being used even if
            // LocalDensity changes later.
            val vector = remember(path) { bytes(path).inputStream().use { loadXmlImageVector(InputSource(it), density) } }
            rememberVectorPainter(vector)
        } else {
            // Skia decodes the encoded image bytes. Remembering by path means each composition
            // position reads and decodes the file once.
            remember(path) { BitmapPainter(org.jetbrains.skia.Image.makeFromEncoded(bytes(path)).toComposeImageBitmap()) }
        }
    }

    /** 按 id 取字体资源，以路径作为字体标识。 */
    fun font(id: Int, weight: FontWeight, style: FontStyle): Font {
        val path = checkNotNull(fonts[id]) { "没有这个字体资源：$id" }
        // Nothing is cached here, so every call reads the file again. The path doubles as the
        // font's identity string.
        return Font(path, bytes(path), weight, style)
    }
}
