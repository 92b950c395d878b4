/*
 * Prints caller-supplied HTML by rendering it in an offscreen WebView on the UI thread. Once the
 * page finishes loading, the WebView's print adapter goes to the system PrintManager with A4
 * media. The latest WebView is held in a field, and the previous one is destroyed on the next
 * call.
 */
package com.bririvio.app

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Report print pipeline. Loads the composed HTML into a hidden WebView and
 * hands it to the system PrintManager on A4 paper.
 */
class ReportPrinterModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "ReportPrinter"
  private var view: WebView? = null

  @ReactMethod
  fun print(html: String, jobName: String, promise: Promise) {
    val act = ctx.currentActivity ?: run { promise.reject("no_activity", "no activity"); return }
    // The WebView is created and driven on the UI thread, hence the hop.
    act.runOnUiThread {
      try {
        val wv = WebView(act)
        wv.settings.javaScriptEnabled = false
        wv.webViewClient = object : WebViewClient() {
          private var done = false
          override fun onPageFinished(v: WebView, url: String?) {
            // onPageFinished can fire more than once for a load; the flag keeps it to one print
            // job and one promise resolution.
            if (done) return
            done = true
            val pm = act.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val attrs = PrintAttributes.Builder()
              .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
              .build()
            pm.print(jobName, v.createPrintDocumentAdapter(jobName), attrs)
            // Resolves once the job is handed to the system, not when printing completes.
            promise.resolve(null)
          }
        }
        view?.destroy()
        view = wv
        // Relative paths in the HTML resolve against the app's asset folder through this base URL.
        wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
      } catch (e: Exception) {
        promise.reject("print_failed", e.message ?: "print failed", e)
      }
    }
  }
}
