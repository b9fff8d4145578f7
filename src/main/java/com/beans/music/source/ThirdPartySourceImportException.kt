/*
 * Lists the import failures as a sealed hierarchy, so a when over them can be exhaustive; the
 * other four types pass fixed Chinese and English texts to beansLocalized for their message.
 */
package com.beans.music.source

import com.beans.music.core.beansLocalized

sealed class ThirdPartySourceImportException(message: String) : Exception(message) {
    class Empty : ThirdPartySourceImportException(beansLocalized("内容为空", "Content is empty"))
    class Unsupported :
        ThirdPartySourceImportException(beansLocalized("无法识别该音源格式", "Unsupported source format"))

    class InvalidURL :
        ThirdPartySourceImportException(beansLocalized("链接无效", "Invalid URL"))

    /**
     * Only Network takes its message from the caller.
     */
    class Network(message: String) : ThirdPartySourceImportException(message)
    class NoValidSource : ThirdPartySourceImportException(
        beansLocalized(
            "没有可导入的音源",
            "No importable sources found",
        )
    )
}
