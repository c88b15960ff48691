/*
 * Names the two possible results of an update check, AVAILABLE and CURRENT.
 */
package com.teltevo.gear.updates

enum class UpdateDecision {
  AVAILABLE,
  CURRENT,
}
