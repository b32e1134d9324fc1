// Stand-in for React Native's application and activity plumbing, which cannot run on the JVM: only the
// members that the app calls, joined as React Native joins them.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactHost {
  /** The running instance's context, null until an activity starts the host. */
  val currentReactContext: ReactApplicationContext?

  /** Creates each package's native modules once and initializes them. */
  fun start()
}

interface ReactApplication {
  val reactHost: ReactHost
}

/** The autolinked packages: no native library is linked on the JVM, so the list starts empty. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** React Native loads its native libraries here; the JVM has none to load. */
  @JvmStatic
  fun loadReactNative(context: Context) {}
}

open class ReactActivityDelegate(
  private val activity: ReactActivity?,
  private val mainComponentName: String?,
) {
  private val host: ReactHost
    get() = (activity!!.application as ReactApplication).reactHost

  private val context: ReactApplicationContext?
    get() = host.currentReactContext

  open fun onCreate() {
    host.start()
  }

  open fun onResume() {
    context?.currentActivity = activity
  }

  open fun onPause() {
    context?.let { if (it.currentActivity === activity) it.currentActivity = null }
  }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    context?.onActivityResult(activity as Activity, requestCode, resultCode, data)
  }

  open fun onNewIntent(intent: Intent) {
    context?.onNewIntent(intent)
  }
}
