package com.bririvio.app

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

class AyahAudioTest : AppTest() {
  @Test
  fun playsOneAyahAtATime() {
    val first = "https://audio.test/001001.mp3"
    val second = "https://audio.test/001002.mp3"
    val broken = "https://audio.test/broken.mp3"
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), MediaInfo(5000, 0))
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), MediaInfo(3000, 0))
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), MediaInfo(3000, 0).apply { scheduleErrorAtOffset(100, 1, -1004) })
    val audio = module<AyahAudioModule>()

    val one = Settle().also { audio.play(first, it.promise) }
    idle()
    val two = Settle().also { audio.play(second, it.promise) }
    assertEquals("stopped", one.get())
    assertFalse(two.done)
    ShadowLooper.idleMainLooper(3001, TimeUnit.MILLISECONDS)
    assertEquals("completed", two.get())

    val three = Settle().also { audio.play(first, it.promise) }
    idle()
    assertEquals(null, call(audio::stop))
    assertEquals("stopped", three.get())

    val failing = Settle().also { audio.play(broken, it.promise) }
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    assertEquals("reject:play_failed", failing.get())
  }
}
