/*
 * Tests UpdateProtocol against UpdateServer serving stubs/release. The tests cover fetching and
 * downloading the served release, and show that a checksum mismatch leaves neither the APK nor its
 * partial file. They also show that parse refuses manifests that break its rules, and that fetch
 * refuses error answers and oversized bodies. Each refused manifest differs from the valid one in
 * a single key.
 */
package com.teltevo.gear.updates

import com.teltevo.gear.stubs.UpdateServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UpdateProtocolTest {
  @get:Rule val folder = TemporaryFolder()
  private val served = File("stubs/release")
  private val manifest = File(served, "latest.json").readText()

  /**
   * Overwrites or adds one key, so each variant differs from the valid manifest in exactly that
   * field.
   */
  private fun manifestWith(key: String, value: Any): String = JSONObject(manifest).put(key, value).toString()

  @Test
  fun fetchAndDownloadTheServedRelease() {
    UpdateServer(served).use {
      val release = UpdateProtocol.fetch()
      assertEquals(UpdateProtocol.parse(manifest), release)
      val apk = UpdateProtocol.download(release, folder.root)
      assertEquals(File(folder.root, "gear-update.apk"), apk)
      assertArrayEquals(File(served, "gear-0.1.4-5.apk").readBytes(), apk.readBytes())
    }
  }

  @Test
  fun checksumMismatchLeavesNoFile() {
    // Sixty-four hex digits pass parse, so the refusal can only come when download hashes the
    // served bytes.
    val release = UpdateProtocol.parse(manifestWith("sha256", "0".repeat(64)))
    UpdateServer(served).use {
      assertThrows(IllegalArgumentException::class.java) { UpdateProtocol.download(release, folder.root) }
    }
    assertFalse(File(folder.root, "gear-update.apk").exists())
    assertFalse(File(folder.root, "gear-update.apk.part").exists())
  }

  @Test
  fun parseRefusesWhatTheRulesForbid() {
    val url = JSONObject(manifest).getString("apkUrl")
    // Each URL variant changes one part: scheme, host, port, user info, query, fragment, folder,
    // or the versioned file name.
    val refused = listOf(
      url.replace("https:", "http:"),
      url.replace("android.", "other."),
      url.replace(".example", ".example:8443"),
      url.replace("//", "//user@"),
      "$url?x=1",
      "$url#x",
      url.replace("/gear/gear-", "/other/gear-"),
      url.replace("-5.apk", ".apk"),
    ).map { manifestWith("apkUrl", it) } + listOf(
      manifestWith("sha256", "a".repeat(63)),
      manifestWith("sha256", "g".repeat(64)),
      manifestWith("versionCode", 0),
      manifestWith("versionName", " "),
      manifestWith("padding", " ".repeat(64 * 1024)),
    )
    // The manifest is passed as the assertion message, so a failure shows which variant was
    // accepted.
    for (json in refused) {
      assertThrows(json, IllegalArgumentException::class.java) { UpdateProtocol.parse(json) }
    }
  }

  @Test
  fun fetchRefusesAnErrorAnswerAndAnOversizedBody() {
    // The empty temporary folder has no latest.json, so the server answers 404.
    UpdateServer(folder.root).use {
      assertEquals("Update server returned HTTP 404", assertThrows(IllegalArgumentException::class.java) { UpdateProtocol.fetch() }.message)
      File(folder.root, "latest.json").writeText(manifestWith("padding", " ".repeat(64 * 1024)))
      assertEquals("Update manifest is too large", assertThrows(IllegalArgumentException::class.java) { UpdateProtocol.fetch() }.message)
    }
  }
}
