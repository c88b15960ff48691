// Stand-in for the update server at https://android.vendor.example, which can't be had here. It
// serves the files of a folder that its caller gives under /gear/ over HTTPS on 127.0.0.1:443
// (stubs/hosts, given to the JVM, points the name here), with a self-signed certificate for
// android.vendor.example made at start, which this JVM's HTTPS connections are set to trust.
package com.teltevo.gear.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class UpdateServer(private val folder: File) : AutoCloseable {
  private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
    httpsConfigurator = HttpsConfigurator(sslContext)
    createContext("/gear/") { exchange ->
      exchange.use {
        val name = exchange.requestURI.path.removePrefix("/gear/")
        val file = File(folder, name)
        if (exchange.requestMethod == "GET" && '/' !in name && file.isFile) {
          exchange.sendResponseHeaders(200, file.length().takeIf { it > 0 } ?: -1)
          file.inputStream().use { it.copyTo(exchange.responseBody) }
        } else {
          exchange.sendResponseHeaders(404, -1)
        }
      }
    }
    start()
  }

  override fun close() = server.stop(0)

  companion object {
    private val sslContext: SSLContext by lazy {
      val password = "gear-update-server".toCharArray()
      val keyFile = File.createTempFile("gear-update-server", ".p12").apply { delete(); deleteOnExit() }
      val keytool = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "server",
        "-keyalg", "RSA", "-validity", "2", "-dname", "CN=android.vendor.example",
        "-ext", "SAN=dns:android.vendor.example", "-storetype", "PKCS12",
        "-keystore", keyFile.path, "-storepass", String(password),
      ).inheritIO().start()
      check(keytool.waitFor() == 0) { "keytool failed" }
      val keyStore = KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, password) } }
      val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
      val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
      SSLContext.getInstance("TLS").apply {
        init(keys.keyManagers, trust.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
      }
    }
  }
}
