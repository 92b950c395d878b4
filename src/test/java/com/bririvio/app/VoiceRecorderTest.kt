package com.bririvio.app

import android.media.AudioRecord
import com.facebook.react.bridge.ReadableMap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioRecord

class VoiceRecorderTest : AppTest() {
  /** Checks the WAV header of a result and gives back its PCM byte count. */
  private fun pcmBytes(result: Any?): Int {
    val wav = ByteBuffer.wrap(Base64.getDecoder().decode((result as ReadableMap).getString("base64")))
      .order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("RIFF", String(wav.array(), 0, 4))
    assertEquals("WAVE", String(wav.array(), 8, 4))
    assertEquals(1, wav.getShort(22).toInt()) // mono
    assertEquals(16_000, wav.getInt(24))
    assertEquals(16, wav.getShort(34).toInt())
    assertEquals(wav.capacity() - 44, wav.getInt(40))
    return wav.getInt(40)
  }

  @Test
  fun recordsCutsStopsAndCancels() {
    var pause = 5L // ms per read
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        Thread.sleep(pause)
        data.fill(4000, offset, offset + size)
        return size
      }
    })
    val recorder = module<VoiceRecorderModule>()
    assertEquals("reject:NOT_RECORDING", call(recorder::stop))
    assertEquals("reject:NOT_RECORDING", call(recorder::cut))

    assertNull(call(recorder::start))
    assertEquals("reject:BUSY", call(recorder::start))
    Thread.sleep(200)
    assertTrue(call(recorder::level) as Double > 0)
    assertTrue(pcmBytes(call(recorder::cut)) > 0)
    Thread.sleep(100)
    val rest = call(recorder::stop)
    val bytes = pcmBytes(rest)
    assertTrue(bytes > 0)
    assertEquals(bytes / 2 / 16.0, (rest as ReadableMap).getDouble("durationMs"), 1e-9)

    assertNull(call(recorder::start))
    assertNull(call(recorder::cancel))
    assertEquals("reject:NOT_RECORDING", call(recorder::stop))

    // At the two-minute cap the loop ends; starting again must let go of the old recorder.
    pause = 0
    fun field(name: String) =
      VoiceRecorderModule::class.java.getDeclaredField(name).apply { isAccessible = true }.get(recorder)
    assertNull(call(recorder::start))
    val capped = field("audioRecord") as AudioRecord
    (field("recordingThread") as Thread).join(10_000)
    assertEquals(0.0, call(recorder::level))
    assertNull(call(recorder::start))
    assertEquals(AudioRecord.STATE_UNINITIALIZED, capped.state)
    assertNull(call(recorder::cancel))
  }
}
