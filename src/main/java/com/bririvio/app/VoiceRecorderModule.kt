package com.bririvio.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Native voice recorder using Android's AudioRecord API directly to
 * raw PCM, then wrapping it in a 44-byte WAV header before returning
 * it to JS as base64. Audio is captured from the VOICE_RECOGNITION
 * input source as 16 kHz mono 16-bit PCM.
 */
class VoiceRecorderModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private var audioRecord: AudioRecord? = null
  private var recordingThread: Thread? = null
  /**
   * Volatile because the reader thread reads it and clears it at the cap, while bridge calls also
   * set it.
   */
  @Volatile private var isRecording = false

  // We accumulate PCM bytes ourselves rather than streaming to a File
  // so `stop()` can hand the fully-formed WAV straight back to JS.
  private val pcmOutStream = ByteArrayOutputStream()
  private var startTime = 0L

  override fun getName(): String = "VoiceRecorder"

  @ReactMethod
  fun start(promise: Promise) {
    if (isRecording) {
      promise.reject("BUSY", "Already recording")
      return
    }
    // A recorder that the size cap left allocated is released before a new one takes the microphone.
    stopInternal()

    val minBuffer = AudioRecord.getMinBufferSize(
      SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
    )
    if (minBuffer <= 0) {
      promise.reject("UNAVAILABLE", "Recorder not supported")
      return
    }

    val recorder = try {
      AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        minBuffer * 4,
      )
    } catch (e: SecurityException) {
      promise.reject("PERMISSION", "Microphone permission denied", e)
      return
    }

    if (recorder.state != AudioRecord.STATE_INITIALIZED) {
      recorder.release()
      promise.reject("UNAVAILABLE", "Recorder failed to initialise")
      return
    }

    // The buffer is cleared before isRecording is set, so bytes left from an earlier session never
    // reach the new result.
    synchronized(pcmOutStream) {
      pcmOutStream.reset()
    }
    audioRecord = recorder
    isRecording = true
    startTime = System.currentTimeMillis()
    recorder.startRecording()

    recordingThread = Thread {
      val shortBuffer = ShortArray(minBuffer)
      // Two bytes per sample, written little-endian to match WAV PCM byte order.
      val byteBuffer = ByteBuffer.allocate(minBuffer * 2).order(ByteOrder.LITTLE_ENDIAN)
      while (isRecording) {
        val read = recorder.read(shortBuffer, 0, minBuffer)
        // Zero or negative results from read are skipped, and the loop keeps polling while
        // isRecording is set.
        if (read <= 0) continue

        byteBuffer.clear()
        var sumSquares = 0.0
        for (i in 0 until read) {
          val s = shortBuffer[i]
          val sample = s.toDouble()
          sumSquares += sample * sample
          byteBuffer.putShort(s)
        }
        // RMS level scaled into 0..1 for the JS level meter.
        lastLevel = (kotlin.math.sqrt(sumSquares / read) / 8000.0).coerceIn(0.0, 1.0)

        synchronized(pcmOutStream) {
          // The cap is checked before each write, so the buffer can pass MAX_BYTES by up to one
          // read. Once it does, the loop ends but the recorder stays allocated until stop,
          // cancel or the next start.
          if (pcmOutStream.size() < MAX_BYTES) {
            pcmOutStream.write(byteBuffer.array(), 0, read * 2)
          } else {
            isRecording = false
          }
        }
      }
    }
    recordingThread!!.start()
    promise.resolve(null)
  }

  @Volatile
  private var lastLevel: Double = 0.0

  @ReactMethod
  fun level(promise: Promise) {
    promise.resolve(if (isRecording) lastLevel else 0.0)
  }

  // Stops recording, waits for the reader thread to flush, and
  // returns a fully-formed WAV file as a base64 string + duration.
  @ReactMethod
  fun stop(promise: Promise) {
    // This checks audioRecord rather than isRecording, so stop still returns the audio after the
    // size cap has ended the loop.
    if (audioRecord == null) {
      promise.reject("NOT_RECORDING", "Not recording")
      return
    }
    stopInternal()
    val pcmBytes = synchronized(pcmOutStream) { pcmOutStream.toByteArray() }
    promise.resolve(buildWavResult(pcmBytes))
  }

  // `cut` returns the audio captured so far as a WAV chunk and clears
  // the buffer while recording continues; the AudioRecord instance
  // itself stays alive throughout.
  @ReactMethod
  fun cut(promise: Promise) {
    if (!isRecording) {
      promise.reject("NOT_RECORDING", "Not recording")
      return
    }
    // Swap out the buffer atomically so we don't lose any audio read
    // between grabbing the old one and resetting the new one.
    val pcmBytes = synchronized(pcmOutStream) {
      val snapshot = pcmOutStream.toByteArray()
      pcmOutStream.reset()
      snapshot
    }
    promise.resolve(buildWavResult(pcmBytes))
  }

  private fun buildWavResult(pcmBytes: ByteArray): WritableMap {
    // Build the WAV in memory and hand the whole thing back as a
    // single base64 JS string via the promise.
    val wavHeader = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
      put("RIFF".toByteArray())
      // The RIFF size counts everything after this field: 44-byte header minus 8, plus the data.
      putInt(36 + pcmBytes.size)
      put("WAVE".toByteArray())
      put("fmt ".toByteArray())
      putInt(16)
      putShort(1) // PCM
      putShort(1) // mono
      putInt(SAMPLE_RATE)
      // 16000 samples times 2 bytes gives 32000 bytes per second.
      putInt(SAMPLE_RATE * 2) // byte rate
      putShort(2) // block align
      putShort(16) // bits per sample
      put("data".toByteArray())
      putInt(pcmBytes.size)
    }

    // Header (44) + raw PCM concatenated; base64-encode once for the bridge.
    val wavBytes = ByteBuffer.allocate(44 + pcmBytes.size)
      .order(ByteOrder.LITTLE_ENDIAN)
      .put(wavHeader.array())
      .put(pcmBytes)
      .array()

    val result = Arguments.createMap()
    result.putString("base64", Base64.encodeToString(wavBytes, Base64.NO_WRAP))
    // For example, 32000 bytes is 16000 samples, which gives 1000 ms.
    result.putDouble("durationMs", (pcmBytes.size / 2.0) / SAMPLE_RATE * 1000.0)
    return result
  }

  @ReactMethod
  fun cancel(promise: Promise) {
    stopInternal()
    synchronized(pcmOutStream) {
      pcmOutStream.reset()
    }
    promise.resolve(null)
  }

  private fun stopInternal() {
    isRecording = false
    // Waits at most 500 ms for the reader to see the cleared flag before the recorder is stopped
    // and released.
    recordingThread?.join(500)
    recordingThread = null
    audioRecord?.let {
      try {
        it.stop()
      } catch (_: IllegalStateException) {
        // Already stopped; safe to ignore — we're just cleaning up.
      }
      it.release()
    }
    audioRecord = null
    lastLevel = 0.0
  }

  override fun invalidate() {
    stopInternal()
    super.invalidate()
  }

  companion object {
    // ~2 minutes of 16 kHz mono 16-bit PCM = 16000 * 2 * 120 bytes.
    private const val MAX_BYTES = 16_000 * 2 * 120

    private const val SAMPLE_RATE = 16_000
  }
}
