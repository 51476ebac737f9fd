/*
 * Hosts the React Native root component and enforces Google Play immediate updates. On creation it
 * starts the blocking update flow when Play reports an available update that allows the immediate
 * type; on each resume it restarts a flow that is already in progress, so an interrupted update
 * continues.
 */
package com.valnetra.mila

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class MainActivity : ReactActivity() {
  private lateinit var appUpdateManager: AppUpdateManager
  /**
   * One request code serves both the initial and the resumed flow, so results from either arrive
   * under the same code.
   */
  private val appUpdateRequestCode = 7103

  override fun getMainComponentName(): String = "DilMila"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    appUpdateManager = AppUpdateManagerFactory.create(this)
    checkForImmediatePlayUpdate()
  }

  override fun onResume() {
    super.onResume()
    if (!::appUpdateManager.isInitialized) return
    // Resume an immediate update that was already started
    appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
      if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
        appUpdateManager.startUpdateFlowForResult(
          appUpdateInfo,
          AppUpdateType.IMMEDIATE,
          this,
          appUpdateRequestCode
        )
      }
    }
  }

  private fun checkForImmediatePlayUpdate() {
    appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
      val updateAvailable =
        appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
      val immediateAllowed =
        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)

      // Both must hold: an available update that allows only flexible installs is ignored.
      if (updateAvailable && immediateAllowed) {
        appUpdateManager.startUpdateFlowForResult(
          appUpdateInfo,
          AppUpdateType.IMMEDIATE,
          this,
          appUpdateRequestCode
        )
      }
    }
  }
}
