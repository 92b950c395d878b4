package com.bririvio.app

import android.app.Activity
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The full-screen ringing screen (shown over the lock screen, per the manifest): the caller's name
 * and Answer / Decline, ringing with the default ringtone while open.
 */
class IncomingCallActivity : Activity() {
  private var ringtone: Ringtone? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(
          TextView(this@IncomingCallActivity).apply {
            text = intent.getStringExtra(IncomingCallModule.EXTRA_CALLER)
            textSize = 28f
            gravity = Gravity.CENTER
          },
        )
        addView(Button(this@IncomingCallActivity).apply { text = "Answer"; setOnClickListener { end("answered") } })
        addView(Button(this@IncomingCallActivity).apply { text = "Decline"; setOnClickListener { end("declined") } })
      },
    )
    IncomingCallModule.screen = this
    ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
    ringtone?.play()
  }

  private fun end(result: String) {
    ringtone?.stop()
    IncomingCallModule.settle(this, result)
    finish()
  }

  override fun onDestroy() {
    ringtone?.stop()
    if (IncomingCallModule.screen === this) IncomingCallModule.screen = null
    super.onDestroy()
  }
}
