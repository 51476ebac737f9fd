// Stand-in for Play's in-app update library (com.google.android.play.core.appupdate). The real library asks
// the Play Store's update service, which is not on this machine. This one answers for the installed app's own
// version: no update, unless a test's own call offers a newer version code. Once an immediate update flow has
// started, the info reports DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, as the store does.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateInfo(
  private val availableVersionCode: Int,
  private val updateAvailability: Int,
  private val updatePriority: Int,
  private val clientVersionStalenessDays: Int?,
  private val allowedTypes: Set<Int>,
) {
  fun availableVersionCode() = availableVersionCode

  fun updateAvailability() = updateAvailability

  fun updatePriority() = updatePriority

  fun clientVersionStalenessDays() = clientVersionStalenessDays

  fun isUpdateTypeAllowed(type: Int) = type in allowedTypes
}

class AppUpdateManager internal constructor(private val context: Context) {
  val appUpdateInfo: Task<AppUpdateInfo>
    get() {
      val offer = PlayStoreUpdates.offer
      val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
      val info = when {
        offer == null || offer.versionCode <= installed ->
          AppUpdateInfo(installed, UpdateAvailability.UPDATE_NOT_AVAILABLE, 0, null, emptySet())
        // Any recorded flow counts here, flexible or immediate, and flows stay until reset.
        PlayStoreUpdates.flows.isNotEmpty() ->
          AppUpdateInfo(offer.versionCode, UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS,
            offer.priority, offer.stalenessDays, offer.allowedTypes)
        else ->
          AppUpdateInfo(offer.versionCode, UpdateAvailability.UPDATE_AVAILABLE, offer.priority,
            offer.stalenessDays, offer.allowedTypes)
      }
      return Tasks.forResult(info)
    }

  /**
   * The flow is only recorded: no screen opens, no result reaches the activity, and true comes
   * back whatever info and type are given.
   */
  fun startUpdateFlowForResult(info: AppUpdateInfo, type: Int, activity: Activity, requestCode: Int): Boolean {
    PlayStoreUpdates.flows.add(PlayStoreUpdates.Flow(type, activity, requestCode))
    return true
  }
}

object AppUpdateManagerFactory {
  fun create(context: Context) = AppUpdateManager(context)
}

/** What the store knows: an offered update (set only by a test's own call) and the flows started. */
object PlayStoreUpdates {
  class Offer(val versionCode: Int, val priority: Int, val stalenessDays: Int?, val allowedTypes: Set<Int>)

  class Flow(val type: Int, val activity: Activity, val requestCode: Int)

  var offer: Offer? = null
  val flows = mutableListOf<Flow>()

  fun reset() {
    offer = null
    flows.clear()
  }
}
