package com.bririvio.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The app's own native packages, each creating one module and no views. */
abstract class AppPackage(private val create: (ReactApplicationContext) -> NativeModule) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(create(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}

class VoiceRecorderPackage : AppPackage(::VoiceRecorderModule)

class AppUpdaterPackage : AppPackage(::AppUpdaterModule)

class MushafFontsPackage : AppPackage(::MushafFontsModule)

class AyahAudioPackage : AppPackage(::AyahAudioModule)

class PlayUpdatePackage : AppPackage(::PlayUpdateModule)

class ReportPrinterPackage : AppPackage(::ReportPrinterModule)

class IncomingCallPackage : AppPackage(::IncomingCallModule)
