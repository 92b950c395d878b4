/*
 * Bridges Play's in-app update API to JS for the immediate flow. Both methods fetch current update
 * info from a shared, lazily created AppUpdateManager: check maps that info into a status object,
 * while start launches the full-screen flow only when the info permits it. A failure to fetch the
 * info rejects with play_unavailable, but problems after that resolve to the string failed, so JS
 * must handle both a rejection and a resolved failure.
 */
package com.bririvio.app

import android.app.Activity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Google Play in-app update, immediate flow.
 *
 * `check` reports availability without prompting; `start` launches the flow.
 * When Play itself is unavailable the call rejects with `play_unavailable`.
 */
class PlayUpdateModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "PlayUpdate"

  /**
   * Created on first use and then reused by both check and start.
   */
  private val manager: AppUpdateManager by lazy {
    AppUpdateManagerFactory.create(ctx)
  }

  /** Resolves {available, inProgress, versionCode, immediateAllowed}. */
  @ReactMethod
  fun check(promise: Promise) {
    manager.appUpdateInfo
      .addOnSuccessListener { info ->
        val map = Arguments.createMap().apply {
          putBoolean("available", info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
          // Distinct from available: this flags an update that was already started, which start
          // will also accept and resume.
          putBoolean("inProgress", info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
          // Written unconditionally, whatever the availability, so JS should read it together with
          // available.
          putInt("versionCode", info.availableVersionCode())
          putBoolean("immediateAllowed", info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
        }
        promise.resolve(map)
      }
      .addOnFailureListener { e -> promise.reject("play_unavailable", e.message ?: "play_unavailable", e) }
  }

  /**
   * Launch the immediate flow when an update is available or in progress.
   * Resolves "ok" | "cancelled" | "failed".
   */
  @ReactMethod
  fun start(promise: Promise) {
    // The flow needs an Activity to launch from; without one the call rejects before contacting
    // Play.
    val act = ctx.currentActivity ?: run { promise.reject("no_activity", "no activity"); return }
    manager.appUpdateInfo
      .addOnSuccessListener { info ->
        val availability = info.updateAvailability()
        // Example: UPDATE_AVAILABLE with IMMEDIATE not allowed still resolves failed, as does any
        // availability other than available or in progress.
        if ((availability != UpdateAvailability.UPDATE_AVAILABLE &&
            availability != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) ||
          !info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
        ) {
          promise.resolve("failed"); return@addOnSuccessListener
        }
        // RESULT_OK resolves ok, any other result code resolves cancelled, and a task failure
        // resolves failed, so this path never rejects.
        manager.startUpdateFlow(info, act, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
          .addOnSuccessListener { code -> promise.resolve(if (code == Activity.RESULT_OK) "ok" else "cancelled") }
          .addOnFailureListener { promise.resolve("failed") }
      }
      .addOnFailureListener { e -> promise.reject("play_unavailable", e.message ?: "play_unavailable", e) }
  }
}
