/*
 * Builds the app's React host lazily from the autolinked package list plus the QSms and theme
 * packages. It loads React Native at process start and prepares the notification channel.
 */
package co.veldatec.qsms

import android.app.Application

import co.veldatec.qsms.bridge.QSmsPackage
import co.veldatec.qsms.sms.Notifier

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.veldatec.theme.VeldatecThemePackage

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          add(QSmsPackage())
          add(VeldatecThemePackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)

    // This runs on every process start, before any activity or worker of the app.
    Notifier.ensureChannel(this)
  }
}
