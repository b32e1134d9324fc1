// Stand-in for React Native's device event emitter, which cannot run on the JVM.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
