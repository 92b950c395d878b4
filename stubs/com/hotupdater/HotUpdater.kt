// Stand-in for HotUpdater of @hot-updater/react-native (over-the-air bundle updates), whose Android
// half builds only with React Native's Gradle tooling. There is no update server here, so no
// downloaded bundle exists, and it answers the built-in bundle as the library does in that case.
package com.hotupdater

import android.content.Context

class HotUpdater {
  companion object {
    @JvmStatic
    fun getJSBundleFile(context: Context): String = "assets://index.android.bundle"
  }
}
