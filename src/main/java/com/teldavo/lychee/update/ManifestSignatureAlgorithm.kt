/*
 * Maps each manifest signature scheme to its JCA signature and key-type names.
 */
package com.teldavo.lychee.update

enum class ManifestSignatureAlgorithm(val jcaName: String, val keyType: String) {
  RSA_SHA256("SHA256withRSA", "RSA"),
  ECDSA_SHA256("SHA256withECDSA", "EC"),
}
