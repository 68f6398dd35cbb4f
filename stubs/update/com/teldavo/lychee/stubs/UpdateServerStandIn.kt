// Stand-in for the update server (an outside program; not part of the app). Tests only.
// A small HTTPS server on loopback with a self-signed TLS key made by keytool at start. It
// publishes a release the way the app reads it: the manifest JSON (UpdateRelease's fields, size
// and sha256 worked out from the APK bytes) is signed with the key it is given and wrapped in the
// envelope {"keyId", "payload", "signature"}. It serves the envelope at the manifest path,
// redirects /download/<name> to https://<downloadHost>/files/<name> and serves the files there
// with Content-Length. Hosts are names only: connect() maps any https URI onto the loopback port.
package com.teldavo.lychee.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class UpdateServerStandIn(
    private val manifestPath: String,
    private val downloadHost: String,
) : Closeable {
    /** Served bytes by path; a test may change a file after publishing, as a stale CDN would. */
    val files = ConcurrentHashMap<String, ByteArray>()
    private val tls: SSLContext
    private val server: HttpsServer

    init {
        val folder = File.createTempFile("update-server", "").apply { delete(); mkdirs() }
        val store = File(folder, "tls.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12",
            "-storepass", "standin", "-alias", "tls", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
        ).redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "standin".toCharArray()) } }
        folder.deleteRecursively()
        tls = SSLContext.getInstance("TLS").apply {
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            managers.init(keys, "standin".toCharArray())
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trust.init(keys)
            init(managers.keyManagers, trust.trustManagers, null)
        }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = files[path]
            when {
                path.startsWith("/download/") -> {
                    exchange.responseHeaders.add("Location", "https://$downloadHost/files/${path.substringAfter("/download/")}")
                    exchange.sendResponseHeaders(302, -1)
                }
                body == null -> exchange.sendResponseHeaders(404, -1)
                else -> {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
            }
            exchange.close()
        }
        server.start()
    }

    /** Opens [uri] (host, path and query as given) on the loopback port, trusting this server's key. */
    fun connect(uri: URI): HttpsURLConnection {
        val local = URI("https", null, "127.0.0.1", server.address.port, uri.rawPath, uri.rawQuery, null)
        return (local.toURL().openConnection() as HttpsURLConnection).apply { sslSocketFactory = tls.socketFactory }
    }

    /**
     * Publishes [apk] as /files/[name] and the signed manifest for it; the manifest names the APK
     * at https://[apkHost]/download/[name]. Returns the envelope served.
     */
    fun publish(
        keyId: String,
        key: PrivateKey,
        algorithm: String,
        manifest: JSONObject,
        apk: ByteArray,
        name: String,
        apkHost: String,
    ): String {
        files["/files/$name"] = apk
        manifest.put("apkUrl", "https://$apkHost/download/$name")
        manifest.put("sizeBytes", apk.size.toLong())
        manifest.put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        val payload = manifest.toString().toByteArray(Charsets.UTF_8)
        val signature = Signature.getInstance(algorithm).run {
            initSign(key)
            update(payload)
            sign()
        }
        val envelope = JSONObject()
            .put("keyId", keyId)
            .put("payload", Base64.getEncoder().encodeToString(payload))
            .put("signature", Base64.getEncoder().encodeToString(signature))
            .toString()
        files[manifestPath] = envelope.toByteArray(Charsets.UTF_8)
        return envelope
    }

    override fun close() = server.stop(0)
}
