/*
 * Snapshot of the stored update state returned by UpdateStore.read.
 */
package com.teltevo.gear.updates

data class UpdateStatus(
  val state: String,
  val currentVersionCode: Int,
  val currentVersionName: String,
  val lastCheckedAt: Long?,
  val available: UpdateRelease?,
  val error: String?,
)
