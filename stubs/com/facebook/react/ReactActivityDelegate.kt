// Stand-in for React Native's ReactActivityDelegate: it starts the application's ReactHost for the main
// component and shows an empty root view, which the JavaScript component would fill on a phone.
package com.facebook.react

import android.app.Activity
import android.widget.FrameLayout

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  fun onCreate() {
    reactHost.start()
    activity.setContentView(FrameLayout(activity))
  }

  fun onResume() = reactHost.onHostResume(activity)

  fun onPause() = reactHost.onHostPause(activity)
}
