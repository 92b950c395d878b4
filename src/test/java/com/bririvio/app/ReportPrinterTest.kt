package com.bririvio.app

import android.app.Activity
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.argThat
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

class ReportPrinterTest : AppTest() {
  @Test
  fun printsTheHtmlThroughPrintManager() {
    val printer = module<ReportPrinterModule>()
    assertEquals("reject:no_activity", call { printer.print("<p>x</p>", "Report", it) })

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val printManager = mock(PrintManager::class.java)
    Shadow.extract<ShadowContextImpl>(activity.baseContext).setSystemService(Context.PRINT_SERVICE, printManager)
    context.onHostResume(activity)
    val printed = Settle().also { printer.print("<h1>Report</h1>", "Monthly report", it.promise) }
    idle()
    val view = ReportPrinterModule::class.java.getDeclaredField("view").apply { isAccessible = true }.get(printer) as WebView
    val page = shadowOf(view).lastLoadDataWithBaseURL
    assertEquals("file:///android_asset/" to "<h1>Report</h1>", page.baseUrl to page.data)
    assertFalse(view.settings.javaScriptEnabled)
    assertFalse(printed.done)
    shadowOf(view).webViewClient.onPageFinished(view, null)
    shadowOf(view).webViewClient.onPageFinished(view, null)
    assertEquals(null, printed.get())
    verify(printManager).print(eq("Monthly report"), any(), argThat { it?.mediaSize == PrintAttributes.MediaSize.ISO_A4 })
  }
}
