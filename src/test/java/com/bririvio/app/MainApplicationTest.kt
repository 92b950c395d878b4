package com.bririvio.app

import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.modules.i18nmanager.I18nUtil
import com.facebook.react.shell.MainReactPackage
import com.hotupdater.HotUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainApplicationTest : AppTest() {
  @Test
  fun startsRightToLeftAndRegistersTheAppPackages() {
    assertTrue(I18nUtil.instance.isRTL(app))
    entryPoint().verify { ReactNativeApplicationEntryPoint.loadReactNative(app) }
    assertTrue(packages[0] is MainReactPackage)
    val names = packages.drop(1).map { p -> p.createNativeModules(context).single().name }
    assertEquals(
      listOf("VoiceRecorder", "AppUpdater", "MushafFonts", "AyahAudio", "PlayUpdate", "ReportPrinter", "IncomingCall"),
      names,
    )
    assertEquals(HotUpdater.getJSBundleFile(app), bundle)
  }
}
