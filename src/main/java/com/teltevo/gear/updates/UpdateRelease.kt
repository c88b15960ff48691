/*
 * Holds one validated manifest entry as produced by UpdateProtocol.parse.
 */
package com.teltevo.gear.updates

data class UpdateRelease(
  val versionCode: Int,
  val versionName: String,
  val apkUrl: String,
  val sha256: String,
)
