package com.bririvio.app

import android.os.Looper
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.defaults.DefaultReactHost
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Starts MainApplication from the manifest with React Native's native loader, host and maps
 * mocked (PROJECT.md), and records what it hands the React host.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class AppTest {
  private val mocks = mutableListOf<MockedStatic<*>>()
  lateinit var app: MainApplication
  lateinit var packages: List<ReactPackage>
  var bundle: Any? = null
  lateinit var context: BridgeReactContext

  @Before
  fun startApp() {
    mocks += mockStatic(ReactNativeApplicationEntryPoint::class.java)
    mocks += mockStatic(Arguments::class.java) { JavaOnlyMap() }
    mocks += mockStatic(DefaultReactHost::class.java) { call ->
      @Suppress("UNCHECKED_CAST")
      packages = call.getArgument(1) as List<ReactPackage>
      bundle = call.arguments[4]
      mock(ReactHost::class.java)
    }
    app = RuntimeEnvironment.getApplication() as MainApplication
    app.reactHost
    context = BridgeReactContext(app)
  }

  @After
  fun closeMocks() = mocks.forEach { it.close() }

  fun entryPoint() = mocks[0]

  /** The module that the program's own package creates. */
  inline fun <reified M> module(): M =
    packages.drop(1).flatMap { it.createNativeModules(context) }.filterIsInstance<M>().single()

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Calls a promise method and waits for how it settles. */
  fun call(method: (Promise) -> Unit) = Settle().also { method(it.promise) }.get()

  /** A promise that records how it settles: the value, or "reject:" and the error code. */
  inner class Settle {
    private val result = CompletableFuture<Any?>()
    val promise: Promise = mock(Promise::class.java) { call ->
      result.complete(if (call.method.name == "resolve") call.arguments[0] else "reject:${call.arguments[0]}")
      null
    }

    fun get(): Any? {
      idle()
      return result.get(10, TimeUnit.SECONDS)
    }

    val done get() = result.isDone
  }
}
