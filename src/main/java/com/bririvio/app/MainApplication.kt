/*
 * Builds the React Native host for the app. The autolinked package list is extended with the app's
 * own native packages, and the JS bundle path comes from HotUpdater. On startup, RTL layout is
 * both allowed and forced before React Native is loaded.
 */
package com.bririvio.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.modules.i18nmanager.I18nUtil
import com.hotupdater.HotUpdater

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  /**
   * Created lazily on first access, so the package list and bundle path are resolved once per
   * process.
   */
  override val reactHost: ReactHost by lazy {
    DefaultReactHost.getDefaultReactHost(
      applicationContext,
      PackageList(this).packages.apply {
        // native voice recorder
        add(VoiceRecorderPackage())
        // native APK install
        add(AppUpdaterPackage())
        // native Quran-font loader (QCF page fonts)
        add(MushafFontsPackage())
        // native ayah audio
        add(AyahAudioPackage())
        // Google Play in-app update
        add(PlayUpdatePackage())
        // report print pipeline (WebView + PrintManager)
        add(ReportPrinterPackage())
        // full-screen ringing-call UI
        add(IncomingCallPackage())
      },
      jsBundleFilePath = HotUpdater.getJSBundleFile(applicationContext),
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Both RTL flags are set before loadReactNative, so the direction is already configured when
    // React Native starts.
    I18nUtil.instance.allowRTL(applicationContext, true)
    I18nUtil.instance.forceRTL(applicationContext, true)
    loadReactNative(this)
  }
}
