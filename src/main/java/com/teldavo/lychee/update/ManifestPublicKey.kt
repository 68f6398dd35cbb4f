/*
 * Pairs a key id and signature algorithm with a Base64-encoded SPKI public key.
 */
package com.teldavo.lychee.update

data class ManifestPublicKey(
  val keyId: String,
  val algorithm: ManifestSignatureAlgorithm,
  val publicKeySpkiBase64: String,
)
