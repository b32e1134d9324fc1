// Stand-in for React Native's ViewManager, which cannot run on the JVM; the app supplies no views.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
