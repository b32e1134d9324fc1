// Stand-in for React Native's bridge, which cannot run on the JVM: the module base class, the React
// context, promises, Java-backed maps and arrays, and activity event listeners.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String

  fun initialize()

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
  override fun initialize() {}

  override fun invalidate() {}
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

/**
 * WritableMap is a plain LinkedHashMap here, so tests read values directly; in React Native it is
 * an interface.
 */
class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }
  fun putDouble(key: String, value: Double) { put(key, value) }
  fun putInt(key: String, value: Int) { put(key, value) }
  fun putBoolean(key: String, value: Boolean) { put(key, value) }
  fun putNull(key: String) { put(key, null) }
}

class WritableArray : ArrayList<Any?>() {
  fun pushMap(map: WritableMap?) { add(map) }
}

object Arguments {
  @JvmStatic fun createMap() = WritableMap()

  @JvmStatic fun createArray() = WritableArray()
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

  fun onNewIntent(intent: Intent)
}

abstract class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

  override fun onNewIntent(intent: Intent) {}
}

open class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  /** Set by the activity while it is resumed. */
  @Volatile var currentActivity: Activity? = null

  /** The modules of the running instance, by name. */
  val nativeModules = LinkedHashMap<String, NativeModule>()

  /** Every event emitted to JS, in order, so a caller can read them. */
  val emittedEvents = CopyOnWriteArrayList<String>()

  private val listeners = CopyOnWriteArrayList<ActivityEventListener>()

  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    // Only the event name is recorded and the data is dropped, unlike React Native, which sends
    // both to JS.
    override fun emit(eventName: String, data: Any?) {
      emittedEvents.add(eventName)
    }
  }

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]

  /**
   * Here any registered module counts as an active instance; React Native instead checks its
   * running instance.
   */
  fun hasActiveReactInstance(): Boolean = nativeModules.isNotEmpty()

  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)

  fun addActivityEventListener(listener: ActivityEventListener) {
    listeners.add(listener)
  }

  fun removeActivityEventListener(listener: ActivityEventListener) {
    listeners.remove(listener)
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    listeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  fun onNewIntent(intent: Intent) {
    listeners.forEach { it.onNewIntent(intent) }
  }
}
