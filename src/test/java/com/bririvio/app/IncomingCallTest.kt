package com.bririvio.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class IncomingCallTest : AppTest() {
  private val notifications get() =
    shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

  /** Opens the call screen as the notification's full-screen intent does. */
  private fun open(): IncomingCallActivity {
    val intent = shadowOf(notifications.single().fullScreenIntent).savedIntent
    assertEquals(IncomingCallActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
  }

  private fun IncomingCallActivity.find(text: String) =
    ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

  @Test
  fun showRingsUntilAnsweredDeclinedOrDismissed() {
    val calls = module<IncomingCallModule>()
    val answered = Settle().also { calls.show("Ahmad", it.promise) }
    assertEquals(Notification.CATEGORY_CALL, notifications.single().category)
    val screen = open()
    assertTrue(screen.find("Ahmad") is TextView)
    screen.find("Answer").performClick()
    assertEquals("answered", answered.get())
    assertTrue(notifications.isEmpty())
    assertTrue(screen.isFinishing)

    val declined = Settle().also { calls.show("Ahmad", it.promise) }
    open().find("Decline").performClick()
    assertEquals("declined", declined.get())

    val dismissed = Settle().also { calls.show("Ahmad", it.promise) }
    val ringing = open()
    assertEquals(null, call(calls::dismiss))
    assertEquals("dismissed", dismissed.get())
    assertTrue(notifications.isEmpty())
    assertTrue(ringing.isFinishing)
  }
}
