package com.bririvio.app

import android.content.Context
import android.graphics.Typeface
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.assets.ReactFontManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors

/**
 * Native Quran-font loader.
 *
 * Downloads a page font in the background, caches it on disk and registers it
 * with React Native's font manager so the `fontFamily` (e.g. `QCF_P001`) resolves.
 * Resolution order:
 *  1. bundled  — `assets/fonts/<family>.ttf` in the APK
 *  2. cached   — already downloaded earlier
 *  3. download — md5-verified when an `md5` is given
 *
 * Internal storage only, so the dir is cleared on uninstall.
 */
class MushafFontsModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "MushafFonts"

  /**
   * At most three fonts download in parallel; extra requests queue on this pool.
   */
  private val pool = Executors.newFixedThreadPool(3)
  private val registered = HashSet<String>() // families registered this process
  /**
   * Promises for a family whose load is already running are parked here and settled together with
   * the first caller's.
   */
  private val waiting = HashMap<String, MutableList<Promise>>() // coalesce dups

  private fun dir(): File =
    File(ctx.filesDir, "mushaf-1405").apply { mkdirs() }

  /** True when the font ships in the APK's assets. */
  private fun isBundled(family: String): Boolean =
    try {
      ctx.assets.open("fonts/$family.ttf").close()
      true
    } catch (e: Exception) {
      false
    }

  /**
   * Make sure [family] is usable. Resolves a state string
   * (`bundled` | `cached` | `downloaded`).
   */
  @ReactMethod
  fun ensure(family: String, urls: ReadableArray, md5: String?, promise: Promise) {
    // Validate BEFORE we touch storage or the network — never let JS pick a path.
    if (!Regex("^QCF_P\\d{3}$").matches(family)) {
      promise.reject("bad_family", family)
      return
    }

    // The check and the insert share one lock, so only the first caller for a family starts work.
    // A family that has been registered before resolves "cached" even if it came from the bundle.
    synchronized(this) {
      if (registered.contains(family)) { promise.resolve("cached"); return }
      val pending = waiting[family]
      if (pending != null) { pending.add(promise); return }
      waiting[family] = mutableListOf(promise)
    }

    // Null entries in the URL list are dropped.
    val sources = (0 until urls.size()).mapNotNull { urls.getString(it) }
    pool.execute {
      runCatching {
        if (isBundled(family)) return@runCatching "bundled"
        val target = File(dir(), "$family.ttf")
        // A cached file is reused when no md5 is given or its hash matches; a mismatch triggers a
        // fresh download.
        val state = if (target.exists() && (md5 == null || md5Of(target) == md5)) {
          "cached"
        } else {
          download(sources, target, md5)
          "downloaded"
        }
        ReactFontManager.getInstance().addCustomFont(family, Typeface.createFromFile(target))
        state
      }.also { result ->
        val waiters = synchronized(this) {
          // Only success is remembered, so a later call retries a failed family. Waiters are
          // removed under the lock, so a new call after this point starts a new load.
          if (result.isSuccess) registered.add(family)
          waiting.remove(family).orEmpty()
        }
        result.fold(
          onSuccess = { state -> waiters.forEach { it.resolve(state) } },
          onFailure = { e ->
            waiters.forEach { it.reject("font_failed", e.message ?: "font_failed", e) }
          },
        )
      }
    }
  }

  /** Record the last-read page so the mushaf can reopen there. */
  @ReactMethod
  fun setLastPage(page: Int) {
    ctx.getSharedPreferences("mushaf", Context.MODE_PRIVATE).edit().putInt("lastPage", page).apply()
  }

  @ReactMethod
  fun lastPage(promise: Promise) {
    // This resolves 0 until a page has been stored.
    promise.resolve(
      ctx.getSharedPreferences("mushaf", Context.MODE_PRIVATE).getInt("lastPage", 0),
    )
  }

  /** Last-used text mode so reopening the mushaf restores it. */
  @ReactMethod
  fun setLastMode(mode: String) {
    // Modes outside 2–20 lowercase letters or underscores are ignored, and nothing is stored.
    if (mode.matches(Regex("^[a-z_]{2,20}$"))) {
      ctx.getSharedPreferences("mushaf", Context.MODE_PRIVATE).edit().putString("lastMode", mode).apply()
    }
  }

  @ReactMethod
  fun lastMode(promise: Promise) {
    promise.resolve(
      ctx.getSharedPreferences("mushaf", Context.MODE_PRIVATE).getString("lastMode", null),
    )
  }

  override fun invalidate() {
    pool.shutdown()
    super.invalidate()
  }

  private fun download(sources: List<String>, target: File, md5: String?) {
    var lastError: Exception? = null
    for (src in sources) {
      // If the list is empty or no URL is https, this ends with "no_source".
      if (!src.startsWith("https://")) continue // https only
      // The download writes to a ".part" file, so a failed or unverified transfer never replaces
      // the existing font.
      val part = File(target.parentFile, target.name + ".part")
      try {
        val conn = (URL(src).openConnection() as HttpURLConnection).apply {
          connectTimeout = 15_000
          readTimeout = 30_000
        }
        try {
          if (conn.responseCode != 200) throw IllegalStateException("http ${conn.responseCode}")
          conn.inputStream.use { input -> part.outputStream().use { out -> input.copyTo(out) } }
        } finally {
          conn.disconnect()
        }
        if (md5 != null && md5Of(part) != md5) throw IllegalStateException("checksum")
        // The old file is removed first, so the rename never has to overwrite.
        if (target.exists()) target.delete()
        if (!part.renameTo(target)) throw IllegalStateException("rename")
        return
      } catch (e: Exception) {
        part.delete()
        lastError = e
      }
    }
    // Only the error from the last tried source is reported.
    throw lastError ?: IllegalStateException("no_source")
  }

  private fun md5Of(file: File): String {
    val digest = MessageDigest.getInstance("MD5")
    file.inputStream().use { input ->
      val buf = ByteArray(64 * 1024)
      while (true) {
        val n = input.read(buf)
        if (n <= 0) break
        digest.update(buf, 0, n)
      }
    }
    // This gives 32 lowercase hex characters. The comparison is case-sensitive, so the md5 passed
    // in must be lowercase.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }
}
