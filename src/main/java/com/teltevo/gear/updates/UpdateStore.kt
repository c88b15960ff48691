/*
 * Persists the last update check in private SharedPreferences and rebuilds an UpdateStatus from
 * it. save writes its values and then returns read, and the available release is kept as JSON in
 * the shape that parse accepts.
 */
package com.teltevo.gear.updates

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

class UpdateStore(context: Context) {
  private val preferences: SharedPreferences = context.getSharedPreferences("gear-updates", Context.MODE_PRIVATE)

  fun read(): UpdateStatus {
    // Stored releases go back through parse, so a stored value that fails validation makes read
    // throw.
    val available = preferences.getString("available", null)?.let(UpdateProtocol::parse)
    // A missing timestamp reads as 0 and becomes null.
    return UpdateStatus(
      state = preferences.getString("state", "current") ?: "current",
      currentVersionCode = 4,
      currentVersionName = "0.1.3",
      lastCheckedAt = preferences.getLong("lastCheckedAt", 0L).takeIf { it > 0L },
      available = available,
      error = preferences.getString("error", null),
    )
  }

  fun save(state: String, release: UpdateRelease? = null, error: String? = null): UpdateStatus {
    // A null release or error removes that key, so earlier values are not carried over.
    preferences.edit()
      .putString("state", state)
      .putLong("lastCheckedAt", System.currentTimeMillis())
      .putString("available", release?.let(::encode))
      .putString("error", error)
      .apply()
    // apply updates the in-memory preferences at once, so read sees the new values before the disk
    // write finishes.
    return read()
  }

  private fun encode(release: UpdateRelease): String =
    JSONObject()
      .put("versionCode", release.versionCode)
      .put("versionName", release.versionName)
      .put("apkUrl", release.apkUrl)
      .put("sha256", release.sha256)
      .toString()
}
