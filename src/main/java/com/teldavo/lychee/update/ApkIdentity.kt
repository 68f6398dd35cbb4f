/*
 * Describes a parsed update APK: package, version, minimum SDK, native ABIs and signer digests.
 */
package com.teldavo.lychee.update

data class ApkIdentity(
  val packageName: String,
  val versionCode: Long,
  val versionName: String,
  val minSdk: Int,
  val abis: Set<String>,
  val signingDigests: Set<String>,
)
