/*
 * Runs a periodic update check. It fetches a release, asks UpdateProtocol to decide against a
 * fixed version code, and records "available" or "current" in UpdateStore, notifying only when
 * AVAILABLE; schedule registers the job.
 */
package com.teltevo.gear.updates

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class UpdateWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        return try {
            val release = UpdateProtocol.fetch()
            val currentVersionCode = 4
            val decision = UpdateProtocol.decide(release, currentVersionCode)
            if (decision == UpdateDecision.AVAILABLE) {
                UpdateStore(applicationContext).save("available", release)
                UpdateNotifications.available(applicationContext, release)
            } else {
                UpdateStore(applicationContext).save("current")
            }
            Result.success()
        } catch (_: Throwable) {
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_WORK = "gear-periodic-update-check"
        fun schedule(context: Context) {
            // Runs roughly every 12 hours, and only while a network connection is available.
            val request = PeriodicWorkRequest.Builder(UpdateWorker::class.java, 12, TimeUnit.HOURS).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
            // KEEP leaves an existing job with this name untouched, so repeated schedule calls do
            // not reset its period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(UNIQUE_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
