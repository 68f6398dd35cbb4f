package com.teldavo.lychee.update

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * The manifest arrives as a signed envelope, a JSON object:
 * {"keyId": "…", "payload": "<base64 of the manifest JSON>", "signature": "<base64>"}.
 * The signature covers the payload's decoded bytes exactly as sent. The manifest JSON carries
 * UpdateRelease's fields under the same names, and the envelope text itself is kept in
 * signedEnvelope, so verifying it again gives the same release.
 */
internal class ManifestVerifier(
    private val configuration: UpdateConfiguration,
    private val packageName: String,
) {
    @Throws(UpdateException::class)
    fun verify(bytes: ByteArray, nowEpochSeconds: Long): UpdateRelease {
        val envelope = String(bytes, Charsets.UTF_8)
        // Non-JSON text, a missing field and bad base64 all end in one format error.
        val (keyId, payload, signature) = try {
            val json = JSONObject(envelope)
            Triple(
                json.getString("keyId"),
                Base64.decode(json.getString("payload"), Base64.NO_WRAP),
                Base64.decode(json.getString("signature"), Base64.NO_WRAP),
            )
        } catch (error: Exception) {
            throw UpdateException("更新清单格式无效", error)
        }
        // An unknown keyId is refused before any key or signature work.
        val key = configuration.signingKeys.firstOrNull { it.keyId == keyId }
            ?: throw UpdateException("更新清单签名密钥不受信任")
        // Any failure building the key or checking (unknown algorithm, bad key bytes, malformed
        // signature) counts as an invalid signature.
        val valid = try {
            val publicKey = KeyFactory.getInstance(key.algorithm.keyType)
                .generatePublic(X509EncodedKeySpec(Base64.decode(key.publicKeySpkiBase64, Base64.DEFAULT)))
            Signature.getInstance(key.algorithm.jcaName).run {
                initVerify(publicKey)
                update(payload)
                verify(signature)
            }
        } catch (_: Exception) {
            false
        }
        if (!valid) throw UpdateException("更新清单签名无效")
        val release = try {
            // Parsed from the verified payload bytes only, so every release field comes from
            // signed data.
            val manifest = JSONObject(String(payload, Charsets.UTF_8))
            val abis = manifest.getJSONArray("abis")
            UpdateRelease(
                packageName = manifest.getString("packageName"),
                channel = manifest.getString("channel"),
                versionCode = manifest.getLong("versionCode"),
                versionName = manifest.getString("versionName"),
                apkUrl = manifest.getString("apkUrl"),
                sizeBytes = manifest.getLong("sizeBytes"),
                sha256 = manifest.getString("sha256"),
                minSdk = manifest.getInt("minSdk"),
                abis = List(abis.length()) { abis.getString(it) },
                releaseNotes = manifest.getString("releaseNotes"),
                publishedAtEpochSeconds = manifest.getLong("publishedAtEpochSeconds"),
                expiresAtEpochSeconds = manifest.getLong("expiresAtEpochSeconds"),
                signedEnvelope = envelope,
            )
        } catch (error: Exception) {
            throw UpdateException("更新清单内容无效", error)
        }
        // These checks run after the signature, so a validly signed manifest for another app or
        // channel is still refused.
        if (release.packageName != packageName) throw UpdateException("更新清单不属于本应用")
        if (release.channel != configuration.channel) throw UpdateException("更新清单渠道不匹配")
        // Valid window is published ≤ now < expires: published 1000, expires 4600 accepts now 1000
        // and refuses now 4600.
        if (nowEpochSeconds < release.publishedAtEpochSeconds || nowEpochSeconds >= release.expiresAtEpochSeconds) {
            throw UpdateException("更新清单已过期或尚未生效")
        }
        // The range also refuses zero and negative sizes.
        if (release.sizeBytes !in 1..configuration.maxApkBytes) throw UpdateException("更新包大小超出允许范围")
        // Exactly 64 lowercase hex digits; uppercase hex is refused.
        if (!release.sha256.matches(Regex("[0-9a-f]{64}"))) throw UpdateException("更新清单校验值无效")
        try {
            UpdateUrlPolicy.validate(release.apkUrl, configuration.allowedDownloadHosts)
        } catch (error: Exception) {
            throw UpdateException("更新下载地址不可信", error)
        }
        return release
    }
}
