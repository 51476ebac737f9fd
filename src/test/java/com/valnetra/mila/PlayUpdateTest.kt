/*
 * Checks the in-app update check that the app runs as MainActivity starts and resumes, against
 * Play Core store state that boot resets: which offers start an immediate update flow, with which
 * activity and request code, and what checkPlayStoreUpdate resolves.
 */
package com.valnetra.mila

import android.os.Looper
import com.facebook.react.bridge.WritableMap
import com.google.android.play.core.appupdate.PlayStoreUpdates
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayUpdateTest {
  /**
   * As the last test shows, this offer reports version code 2, priority 4 and 3 staleness days,
   * and it allows the given update types.
   */
  private fun offer(vararg types: Int) = PlayStoreUpdates.Offer(2, 4, 3, types.toSet())

  @Test
  fun noUpdateOrNoImmediateTypeStartsNoFlow() {
    Phone.boot()
    assertEquals(0, PlayStoreUpdates.flows.size)
    // beforeStart sets the offer after the reset but before MainActivity starts, so the start-up
    // check sees it; a flexible-only offer still starts nothing.
    Phone.boot { PlayStoreUpdates.offer = offer(AppUpdateType.FLEXIBLE) }
    assertEquals(0, PlayStoreUpdates.flows.size)
  }

  @Test
  fun availableImmediateUpdateStartsOneImmediateFlow() {
    val phone = Phone.boot { PlayStoreUpdates.offer = offer(AppUpdateType.IMMEDIATE) }
    val flow = PlayStoreUpdates.flows.single()
    assertEquals(AppUpdateType.IMMEDIATE, flow.type)
    assertEquals(7103, flow.requestCode)
    assertSame(phone.activity.get(), flow.activity)
  }

  @Test
  fun resumingWhileAnUpdateRunsStartsTheFlowAgain() {
    val phone = Phone.boot { PlayStoreUpdates.offer = offer(AppUpdateType.IMMEDIATE) }
    phone.activity.pause().resume()
    // Idling runs the work the resume posted before the flows are counted.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(7103, 7103), PlayStoreUpdates.flows.map { it.requestCode })
  }

  @Test
  fun checkPlayStoreUpdateReportsTheStoreAnswer() {
    val none = (Phone.boot().call("SystemTools", "checkPlayStoreUpdate").value as WritableMap).values
    assertEquals(mapOf("available" to false, "availableVersionCode" to 1, "updateAvailability" to 1, "updatePriority" to 0), none)
    // With no update, the map has no stalenessDays key at all, not a zero.
    assertFalse("stalenessDays" in none)

    val phone = Phone.boot { PlayStoreUpdates.offer = offer(AppUpdateType.FLEXIBLE) }
    val available = (phone.call("SystemTools", "checkPlayStoreUpdate").value as WritableMap).values
    assertEquals(
      mapOf("available" to true, "availableVersionCode" to 2, "updateAvailability" to 2, "updatePriority" to 4, "stalenessDays" to 3),
      available,
    )
  }
}
