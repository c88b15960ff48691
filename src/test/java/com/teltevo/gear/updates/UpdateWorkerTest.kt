/*
 * Runs the update worker synchronously through WorkManager's test driver. UpdateServer serves a
 * copy of stubs/release/latest.json with a chosen versionCode, and the tests then inspect the
 * stored status and posted notifications. A code above the installed 4 is stored as available and
 * notified, and an equal code is stored as current. A refused manifest is left for a retry with
 * nothing stored.
 */
package com.teltevo.gear.updates

import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.teltevo.gear.stubs.UpdateServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateWorkerTest {
  @get:Rule val folder = TemporaryFolder()
  private val context = RuntimeEnvironment.getApplication()
  private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

  @Before
  fun synchronousWorkManager() {
    WorkManagerTestInitHelper.initializeTestWorkManager(
      context,
      Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
  }

  /** Serves latest.json with the given version code, and runs the check that schedule enqueued. */
  private fun check(versionCode: Int): WorkInfo {
    val manifest = JSONObject(File("stubs/release/latest.json").readText()).put("versionCode", versionCode)
    // The temporary folder holds only this manifest, so a passing check needs no APK from the
    // server.
    File(folder.root, "latest.json").writeText(manifest.toString())
    UpdateServer(folder.root).use {
      UpdateWorker.schedule(context)
      val workManager = WorkManager.getInstance(context)
      val id = workManager.getWorkInfosForUniqueWork("gear-periodic-update-check").get().single().id
      // Marking constraints met starts the periodic work at once; with the synchronous executor it
      // finishes before this call returns.
      WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
      return workManager.getWorkInfoById(id).get()!!
    }
  }

  @Test
  fun newerReleaseIsStoredAndNotified() {
    check(5)
    val status = UpdateStore(context).read()
    assertEquals("available", status.state)
    assertEquals(UpdateProtocol.parse(File("stubs/release/latest.json").readText()), status.available)
    assertEquals(1, notifications.size)
    assertTrue(notifications.single().extras.getString(Notification.EXTRA_TEXT)!!.contains("0.1.4"))
  }

  @Test
  fun sameVersionIsCurrentWithoutNotification() {
    check(4)
    assertEquals("current", UpdateStore(context).read().state)
    assertEquals(0, notifications.size)
  }

  @Test
  fun refusedManifestIsRetriedAndStoresNothing() {
    val work = check(0)
    // Periodic work goes back to ENQUEUED after success or failure, so only the run attempt count
    // shows the failed run.
    assertEquals(WorkInfo.State.ENQUEUED, work.state)
    assertEquals(1, work.runAttemptCount)
    // No status was saved, so there is no last-check time.
    assertNull(UpdateStore(context).read().lastCheckedAt)
  }
}
