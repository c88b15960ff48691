/*
 * Posts the user notification for an available release. It makes sure the notification channel
 * exists, then posts a notification whose text names the release's version. It does nothing when
 * no NotificationManager service is returned.
 */
package com.teltevo.gear.updates

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object UpdateNotifications {
  private const val CHANNEL_ID = "gear-updates"
  // One fixed id, so the notification of a later check replaces this one.
  private const val NOTIFICATION_ID = 1

  fun available(context: Context, release: UpdateRelease) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // Creating a channel whose id already exists leaves that channel in place, so this can run
    // before every notification.
    manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Updates", NotificationManager.IMPORTANCE_DEFAULT))
    manager.notify(
      NOTIFICATION_ID,
      Notification.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle("Gear update available")
        .setContentText("Version ${release.versionName} is available to install")
        .build(),
    )
  }
}
