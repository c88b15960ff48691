package com.teltevo.gear

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.teltevo.gear.stubs.UpdateServer
import com.teltevo.gear.updates.UpdateStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app's start here, not a test (surefire runs it only by name, see README): Robolectric creates
 * MainApplication from the manifest, whose onCreate schedules the update check; the update server
 * stand-in serves the folder named by -Dgear.release; the network counts as connected, so the real
 * WorkManager runs the check; then the stored status and the posted notification are printed.
 */
@RunWith(RobolectricTestRunner::class)
class GearStart {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    UpdateServer(File(System.getProperty("gear.release"))).use {
      val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
      val network = connectivity.activeNetwork!!
      val capabilities = ShadowNetworkCapabilities.newInstance()
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
      shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
      val workManager = WorkManager.getInstance(app)
      val deadline = System.currentTimeMillis() + 60_000
      while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val work = workManager.getWorkInfosForUniqueWork("gear-periodic-update-check").get().single()
        // The store is written before the work leaves RUNNING; a failed check counts a run attempt.
        if (work.state == WorkInfo.State.ENQUEUED && (UpdateStore(app).read().lastCheckedAt != null || work.runAttemptCount > 0)) break
        check(System.currentTimeMillis() < deadline) { "The update check did not run" }
        Thread.sleep(100)
      }
    }
    println(UpdateStore(app).read())
    for (notification in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
      println("Notification: ${notification.extras.getString(Notification.EXTRA_TITLE)}: ${notification.extras.getString(Notification.EXTRA_TEXT)}")
    }
  }
}
