package com.bririvio.app

import android.media.MediaPlayer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Native ayah audio. Plays one ayah's recitation at a time with MediaPlayer, from an https URL or
 * a local file path.
 */
class AyahAudioModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "AyahAudio"

  private var player: MediaPlayer? = null
  private var playing: Promise? = null // the current ayah's promise, until it settles

  /**
   * Stops any ayah still playing, then plays [url]. Resolves "completed" when the audio ends, or
   * "stopped" when `stop` or a newer `play` ends it first; rejects `play_failed` on a player error.
   */
  @ReactMethod
  fun play(url: String, promise: Promise) {
    end()?.resolve("stopped")
    val mp = MediaPlayer()
    player = mp
    playing = promise
    mp.setOnPreparedListener { it.start() }
    mp.setOnCompletionListener { if (player === mp) end()?.resolve("completed") }
    mp.setOnErrorListener { _, what, extra ->
      if (player === mp) end()?.reject("play_failed", "media error $what/$extra")
      true
    }
    try {
      mp.setDataSource(url)
      mp.prepareAsync()
    } catch (e: Exception) {
      end()?.reject("play_failed", e.message ?: "play_failed", e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    end()?.resolve("stopped")
    promise.resolve(null)
  }

  /** Stops and releases the current player, and hands back its ayah's promise if still unsettled. */
  @Synchronized
  private fun end(): Promise? {
    player?.let {
      try {
        it.stop()
      } catch (_: IllegalStateException) {
        // Not started yet; releasing is enough.
      }
      it.release()
    }
    player = null
    return playing.also { playing = null }
  }

  override fun invalidate() {
    end()
    super.invalidate()
  }
}
