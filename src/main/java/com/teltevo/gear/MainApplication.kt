/*
 * Schedules the periodic update check whenever the application process starts; scheduling again
 * keeps the work already enqueued, as MainApplicationTest checks.
 */
package com.teltevo.gear

import android.app.Application
import androidx.work.Configuration
import com.teltevo.gear.updates.UpdateWorker

/** Provides WorkManager's configuration, so WorkManager initializes on demand. */
class MainApplication : Application(), Configuration.Provider {
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  override fun onCreate() {
    super.onCreate()
    UpdateWorker.schedule(this)
  }
}
