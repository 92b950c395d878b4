package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * The autolinking list that React Native's Gradle plugin generates. No autolinked library is part
 * of this build, so it holds React Native's own MainReactPackage alone.
 */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
