package com.bririvio.app

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppUpdaterTest : AppTest() {
  @Test
  fun installHandsTheApkToThePackageInstaller() {
    val updater = module<AppUpdaterModule>()
    val apk = File(app.filesDir, "updates/app.apk").apply { parentFile!!.mkdirs(); writeText("apk") }

    assertEquals("reject:not_found", call { updater.install(File(app.filesDir, "none.apk").path, it) })
    assertNull(shadowOf(app).nextStartedActivity)

    assertNull(call { updater.install(apk.path, it) })
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("content://com.bririvio.app.fileprovider/files/updates/app.apk", intent.data.toString())
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    assertEquals("apk", app.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
  }
}
