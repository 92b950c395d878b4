package com.bririvio.app

import android.graphics.Typeface
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.common.assets.ReactFontManager
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test

class MushafFontsTest : AppTest() {
  private val font = File("src/main/assets/fonts/QCF_P001.ttf").readBytes()
  private val md5 = MessageDigest.getInstance("MD5").digest(font).joinToString("") { "%02x".format(it) }

  private fun ensure(fonts: MushafFontsModule, family: String, vararg urls: String, md5: String? = null) =
    Settle().also { fonts.ensure(family, JavaOnlyArray.from(urls.toList()), md5, it.promise) }

  @Test
  fun ensureDownloadsCachesAndRegistersAPageFont() {
    val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    val tls = HandshakeCertificates.Builder().heldCertificate(cert).addTrustedCertificate(cert.certificate).build()
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.sslSocketFactory())
    MockWebServer().use { server ->
      server.useHttps(tls.sslSocketFactory())
      server.start()
      val url = server.url("/font.ttf").toString()
      val fonts = module<MushafFontsModule>()
      val before = ReactFontManager.getInstance().getTypeface("QCF_P002", Typeface.NORMAL, app.assets)

      server.enqueue(MockResponse.Builder().body(Buffer().write(font)).bodyDelay(300, TimeUnit.MILLISECONDS).build())
      val first = ensure(fonts, "QCF_P002", "http://localhost/no.ttf", url, md5 = md5)
      val second = ensure(fonts, "QCF_P002", url, md5 = md5)
      assertEquals("downloaded", first.get())
      assertEquals("downloaded", second.get())
      assertEquals(1, server.requestCount)
      assertNotSame(before, ReactFontManager.getInstance().getTypeface("QCF_P002", Typeface.NORMAL, app.assets))
      assertEquals("cached", ensure(fonts, "QCF_P002", url, md5 = md5).get())
      assertEquals("cached", ensure(module(), "QCF_P002", url, md5 = md5).get())
      assertEquals("bundled", ensure(fonts, "QCF_P001").get())

      assertEquals("reject:bad_family", ensure(fonts, "../QCF_P002", url).get())
      assertEquals("reject:font_failed", ensure(fonts, "QCF_P003", "http://localhost/no.ttf").get())
      server.enqueue(MockResponse.Builder().body(Buffer().write(font)).build())
      assertEquals("reject:font_failed", ensure(fonts, "QCF_P004", url, md5 = "0".repeat(32)).get())
      assertFalse(File(app.filesDir, "mushaf-1405/QCF_P004.ttf").exists())
      assertFalse(File(app.filesDir, "mushaf-1405/QCF_P004.ttf.part").exists())
      assertEquals(2, server.requestCount)
    }
  }

  @Test
  fun lastPageAndModeAreStored() {
    val fonts = module<MushafFontsModule>()
    assertEquals(0, call(fonts::lastPage))
    fonts.setLastPage(42)
    assertEquals(42, call(fonts::lastPage))
    fonts.setLastMode("juz_view")
    fonts.setLastMode("Bad Mode!")
    assertEquals("juz_view", call(fonts::lastMode))
  }
}
