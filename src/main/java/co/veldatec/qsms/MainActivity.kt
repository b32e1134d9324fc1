/*
 * Hosts the React Native screen qSMS and passes each incoming intent to LaunchRequest. Only
 * intents delivered to an already running activity also notify QSmsModule, and only when the
 * matching capture call returns true.
 */
package co.veldatec.qsms

import android.content.Intent
import android.os.Bundle

import co.veldatec.qsms.bridge.QSmsModule
import co.veldatec.qsms.sms.LaunchRequest

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null starts the activity fresh instead of restoring its saved instance state.
    super.onCreate(null)
    LaunchRequest.captureAuth(intent)
    LaunchRequest.capture(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Keeps getIntent() pointing at the newest intent rather than the one that first launched the
    // activity.
    setIntent(intent)
    if (LaunchRequest.captureAuth(intent)) QSmsModule.notifyAuthCallback()
    if (LaunchRequest.capture(intent)) QSmsModule.notifyLaunch()
  }

  override fun getMainComponentName(): String = "qSMS"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return DefaultReactActivityDelegate(
      this,
      mainComponentName,
      DefaultNewArchitectureEntryPoint.fabricEnabled
    )
  }
}
