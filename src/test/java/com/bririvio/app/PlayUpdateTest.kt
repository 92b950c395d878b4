package com.bririvio.app

import android.app.Activity
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric

class PlayUpdateTest : AppTest() {
  private fun state(play: PlayUpdateModule) = (call(play::check) as ReadableMap).toHashMap()

  @Test
  fun checkRejectsWithoutPlayStore() {
    assertEquals("reject:play_unavailable", call(module<PlayUpdateModule>()::check))
  }

  @Test
  fun checkAndStartFollowPlaysState() {
    val fake = FakeAppUpdateManager(app)
    val declining = mock(AppUpdateManager::class.java)
    var manager: AppUpdateManager = fake
    mockStatic(AppUpdateManagerFactory::class.java) { manager }.use {
      val play = module<PlayUpdateModule>()
      assertEquals("reject:no_activity", call(play::start))
      context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
      assertEquals("failed", call(play::start))

      fake.setUpdateAvailable(7)
      val available = mapOf("available" to true, "inProgress" to false, "versionCode" to 7.0, "immediateAllowed" to true)
      assertEquals(available, state(play))

      // The fake's flow always reports RESULT_OK; a user who declines makes Play answer RESULT_CANCELED.
      `when`(declining.appUpdateInfo).thenReturn(fake.appUpdateInfo)
      `when`(declining.startUpdateFlow(any(), any(), any())).thenReturn(Tasks.forResult(Activity.RESULT_CANCELED))
      manager = declining
      assertEquals("cancelled", call(module<PlayUpdateModule>()::start))

      assertEquals("ok", call(play::start))
      assertTrue(fake.isImmediateFlowVisible)
      fake.userAcceptsUpdate()
      assertEquals(true, state(play)["inProgress"])
    }
  }
}
