package com.beans.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.beans.music.desktop.DesktopAudio
import com.beans.music.model.Song
import com.beans.music.player.CoverRepository
import com.beans.music.player.PlayerController
import kotlinx.coroutines.delay

/** 窗口底部的迷你播放条：封面、歌名歌手（点开播放页）、播放/暂停、下一首、静音与音量。 */
@Composable
fun PlayerBar(nav: NavHostController) {
    val st by PlayerController.state.collectAsState()
    val song = st.currentSong ?: return
    val volume by DesktopAudio.volume.collectAsState()
    val muted by DesktopAudio.muted.collectAsState()
    val (pos, dur) = playbackPosition().value
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer)) {
        LinearProgressIndicator({ if (dur > 0) (pos / dur).toFloat() else 0f }, Modifier.fillMaxWidth().height(2.dp))
        Row(Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f).clickable { PlayerOverlay.open.value = true }, verticalAlignment = Alignment.CenterVertically) {
                SongCover(song, Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)))
                Column(Modifier.padding(start = 12.dp)) {
                    Text(song.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                    Text(song.artists, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            PlayPauseButton(st.isPlaying)
            IconButton({ PlayerController.next() }) { Icon(Icons.Default.SkipNext, "下一首") }
            IconButton({ DesktopAudio.setMuted(!muted) }) {
                Icon(if (muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, if (muted) "取消静音" else "静音")
            }
            Slider(volume, { DesktopAudio.setVolume(it) }, Modifier.width(120.dp))
        }
    }
}

@Composable
internal fun PlayPauseButton(playing: Boolean, modifier: Modifier = Modifier) {
    IconButton({ PlayerController.togglePlayPause() }, modifier) {
        Icon(if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, if (playing) "暂停" else "播放", Modifier.fillMaxSize(0.7f))
    }
}

/** 每 250ms 读一次播放位置与时长（秒），顺带让播放器定时保存进度。 */
@Composable
internal fun playbackPosition(): State<Pair<Double, Double>> = produceState(0.0 to 0.0) {
    while (true) {
        value = PlayerController.getProgressSeconds() to PlayerController.getDurationSeconds()
        PlayerController.tick()
        delay(250)
    }
}

/** 歌曲封面：歌曲自带的，或 [CoverRepository] 找到的；都没有时显示音符。 */
@Composable
internal fun SongCover(song: Song, modifier: Modifier) {
    val url by produceState(song.coverURL, song.identityKey) { value = runCatching { CoverRepository.coverFor(song) }.getOrNull() }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        if (url != null) AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Icon(Icons.Default.MusicNote, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
