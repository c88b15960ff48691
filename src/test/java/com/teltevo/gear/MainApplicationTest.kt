/*
 * Checks that starting the application enqueues exactly one periodic update check. The check
 * repeats every 12 hours and needs a connected network. Scheduling it again keeps the same work
 * rather than adding or replacing it.
 */
package com.teltevo.gear

import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.teltevo.gear.updates.UpdateWorker
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startSchedulesOnePeriodicCheck() {
    // Robolectric has already run MainApplication.onCreate, so the check is scheduled before this
    // test does anything.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val workManager = WorkManager.getInstance(app)
    val scheduled = workManager.getWorkInfosForUniqueWork("gear-periodic-update-check").get().single()
    assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
    assertEquals(TimeUnit.HOURS.toMillis(12), scheduled.periodicityInfo?.repeatIntervalMillis)
    assertEquals(NetworkType.CONNECTED, scheduled.constraints.requiredNetworkType)

    UpdateWorker.schedule(app)
    assertEquals(scheduled.id, workManager.getWorkInfosForUniqueWork("gear-periodic-update-check").get().single().id)
  }
}
