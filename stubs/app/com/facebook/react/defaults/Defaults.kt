// Stand-in for React Native's default host, delegate and architecture flag, which cannot run on the JVM.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

/**
 * fabricEnabled is always true in this stub, while React Native's stays false until load() sets
 * it.
 */
object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
}

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultReactHost {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    object : ReactHost {
      override var currentReactContext: ReactApplicationContext? = null

      @Synchronized
      override fun start() {
        if (currentReactContext != null) return
        val reactContext = ReactApplicationContext(context)
        val modules = packageList.flatMap { it.createNativeModules(reactContext) }
        for (module in modules) reactContext.nativeModules[module.getName()] = module
        currentReactContext = reactContext
        modules.forEach { it.initialize() }
      }
    }
}
