/*
 * Checks a fixed JSON manifest for a newer release and downloads its APK. fetch reads a
 * size-capped manifest body and hands it to parse, which validates the version, URL and checksum,
 * and decide compares version codes. download streams the APK to a partial file under a byte cap,
 * then verifyAndFinalize hashes it with sha256 and renames it into place. Each connection goes
 * through open, which accepts only the manifest URL or an isTrustedApkUrl match, and through
 * useResponse, which disconnects it afterwards.
 */
package com.teltevo.gear.updates

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

import org.json.JSONObject

object UpdateProtocol {
  const val MANIFEST_URL = "https://android.vendor.example/gear/latest.json"
  /**
   * This is 250 MiB. It is checked against both the declared Content-Length and the running byte
   * count while streaming.
   */
  const val MAX_APK_BYTES = 250L * 1024L * 1024L
  /**
   * This 64 KiB cap applies both to manifest strings in parse and to the raw response in fetch.
   */
  private const val MAX_MANIFEST_BYTES = 64 * 1024

  fun parse(json: String): UpdateRelease {
    // The cap counts encoded bytes rather than characters, so it also covers strings read back
    // from storage.
    require(json.toByteArray().size <= MAX_MANIFEST_BYTES) { "Update manifest is too large" }
    val value = JSONObject(json)
    return UpdateRelease(
      versionCode = value.getInt("versionCode"),
      versionName = value.getString("versionName"),
      apkUrl = value.getString("apkUrl"),
      sha256 = value.getString("sha256").lowercase(Locale.ROOT),
    ).also { release ->
      require(release.versionCode > 0) { "Invalid update version" }
      require(release.versionName.isNotBlank()) { "Invalid update version name" }
      require(isTrustedApkUrl(release.apkUrl)) { "Untrusted update URL" }
      // The checksum must be exactly 64 lower-case hex digits; upper-case input passes because
      // sha256 was lowercased above.
      require(Regex("[0-9a-f]{64}").matches(release.sha256)) { "Invalid update checksum" }
    }
  }

  /**
   * Only a strictly higher code counts: release 5 against current 4 is AVAILABLE, while 4 against
   * 4 is CURRENT.
   */
  fun decide(release: UpdateRelease, currentVersionCode: Int): UpdateDecision =
    if (release.versionCode > currentVersionCode) UpdateDecision.AVAILABLE else UpdateDecision.CURRENT

  fun fetch(): UpdateRelease =
    useResponse(open(MANIFEST_URL, readTimeout = 10_000)) { connection ->
      val declaredSize = connection.contentLengthLong
      // -1 means the server sent no length, so the streamed size check below still has to run.
      require(declaredSize in -1L..MAX_MANIFEST_BYTES) { "Update manifest is too large" }
      val body = connection.inputStream.use { input ->
        val stream = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        // Reads past the limit so an oversized body is detected below.
        while (stream.size() <= MAX_MANIFEST_BYTES) {
          val read = input.read(buffer)
          if (read < 0) break
          stream.write(buffer, 0, read)
        }
        stream.toByteArray()
      }
      require(body.size <= MAX_MANIFEST_BYTES) { "Update manifest is too large" }
      parse(String(body))
    }

  fun download(release: UpdateRelease, directory: File): File {
    directory.mkdirs()
    val partial = File(directory, "gear-update.apk.part")
    val final = File(directory, "gear-update.apk")
    // Leftovers from an earlier attempt are cleared so a stale file is never hashed or returned.
    partial.delete()
    final.delete()
    try {
      useResponse(open(release.apkUrl, readTimeout = 120_000)) { connection ->
        val declaredSize = connection.contentLengthLong
        require(declaredSize in -1L..MAX_APK_BYTES) { "Update APK is unexpectedly large" }
        connection.inputStream.use { input ->
          partial.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              total += read
              // The total is checked before writing, so the partial file never holds more than the
              // cap.
              require(total <= MAX_APK_BYTES) { "Update APK is unexpectedly large" }
              output.write(buffer, 0, read)
            }
          }
        }
      }
      return verifyAndFinalize(partial, final, release.sha256)
    } catch (exception: Throwable) {
      partial.delete()
      final.delete()
      throw exception
    }
  }

  fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte becomes two lower-case hex digits, giving the 64-character form that parse
    // requires.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  internal fun verifyAndFinalize(partial: File, complete: File, expectedSha256: String): File =
    try {
      val actual = sha256(partial)
      // The expected digest is lowercased again so callers passing an upper-case digest still
      // match.
      require(actual == expectedSha256.lowercase(Locale.ROOT)) { "Downloaded APK checksum mismatch" }
      // renameTo reports failure by returning false, so that case is turned into an exception that
      // triggers cleanup.
      require(partial.renameTo(complete)) { "Could not finalize update download" }
      complete
    } catch (exception: Throwable) {
      partial.delete()
      complete.delete()
      throw exception
    }

  fun isTrustedApkUrl(value: String): Boolean {
    return try {
      val uri = URI(value)
      // Only the default HTTPS port and a bare path such as /gear/gear-1.2.0-5.apk are accepted;
      // credentials, a query or a fragment cause rejection.
      uri.scheme == "https" &&
        uri.host == "android.vendor.example" &&
        uri.port == -1 &&
        uri.userInfo == null &&
        uri.query == null &&
        uri.fragment == null &&
        Regex("/gear/gear-[A-Za-z0-9.-]+-[0-9]+\\.apk").matches(uri.path)
    } catch (_: Throwable) {
      // A malformed URI makes the constructor throw, and that counts as untrusted.
      false
    }
  }

  private fun open(url: String, readTimeout: Int): HttpURLConnection {
    require(url == MANIFEST_URL || isTrustedApkUrl(url)) { "Untrusted update URL" }
    return (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 10_000
      this.readTimeout = readTimeout
      // With redirects off, a redirect status is not 200, so it is rejected below instead of being
      // followed to another host.
      instanceFollowRedirects = false
      setRequestProperty(
        "Accept",
        if (url == MANIFEST_URL) "application/json" else "application/vnd.android.package-archive",
      )
      setRequestProperty("User-Agent", "Vendor-Gear-Android/0.1.3")
      // Until useResponse takes the connection, a failed connect or status disconnects it here.
      try {
        connect()
        if (responseCode != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("Update server returned HTTP $responseCode")
      } catch (exception: Throwable) {
        disconnect()
        throw exception
      }
    }
  }

  /**
   * The connection is disconnected in finally, so it is closed whether block returns or throws.
   */
  private inline fun <T> useResponse(connection: HttpURLConnection, block: (HttpURLConnection) -> T): T {
    return try {
      block(connection)
    } finally {
      connection.disconnect()
    }
  }
}
