/*
 * Tests UpdateStore on the Robolectric application. A saved status reads back with the installed
 * version and a check time, and save returns the status it stored. A stored release that parse
 * refuses makes both save and later reads throw.
 */
package com.teltevo.gear.updates

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateStoreTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * Has the shape parse accepts: code 5, an https URL under /gear/, and 64 hex digits.
   */
  private val release = UpdateRelease(5, "0.1.4", "https://android.vendor.example/gear/gear-0.1.4-5.apk", "a".repeat(64))

  @Test
  fun readReturnsWhatTheLastSaveStored() {
    UpdateStore(context).save("available", release)
    val status = UpdateStore(context).read()
    assertEquals("available", status.state)
    assertEquals(release, status.available)
    assertNotNull(status.lastCheckedAt)
    // These are the installed app's version, read next to the saved fields; the served release's
    // code 5 is one above it.
    assertEquals(4, status.currentVersionCode)
    assertEquals("0.1.3", status.currentVersionName)

    // Saving without a release drops the release stored before, and the error stays null.
    val current = UpdateStore(context).save("current")
    assertEquals("current", current.state)
    assertNull(current.available)
    assertNull(current.error)

    assertEquals("Update server returned HTTP 500", UpdateStore(context).save("error", error = "Update server returned HTTP 500").error)
  }

  @Test
  fun storedReleaseThatFailsParseMakesReadThrow() {
    // Only the scheme differs from the valid release, and parse refuses http.
    val untrusted = release.copy(apkUrl = "http://android.vendor.example/gear/gear-0.1.4-5.apk")
    // save ends with read, so it throws too, after storing.
    assertThrows(IllegalArgumentException::class.java) { UpdateStore(context).save("available", untrusted) }
    assertThrows(IllegalArgumentException::class.java) { UpdateStore(context).read() }
  }
}
