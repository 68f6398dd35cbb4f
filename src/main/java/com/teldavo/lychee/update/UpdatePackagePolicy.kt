package com.teldavo.lychee.update

object UpdatePackagePolicy {
    @Throws(UpdateException::class)
    fun validate(
        release: UpdateRelease,
        archive: ApkIdentity,
        installedVersion: Long,
        installedSigningDigests: Set<String>,
        sdk: Int,
        supportedAbis: Set<String>
    ) {
        if (archive.packageName != release.packageName) throw UpdateException("更新包的应用身份不匹配")
        if (archive.versionCode != release.versionCode || archive.versionName != release.versionName) {
            throw UpdateException("更新包版本与清单不匹配")
        }
        if (archive.versionCode <= installedVersion) throw UpdateException("该版本已安装或较旧，不能降级安装")
        // Two empty digest sets would compare equal, so emptiness on either side is rejected
        // before the set comparison.
        if (installedSigningDigests.isEmpty() || archive.signingDigests.isEmpty() || archive.signingDigests != installedSigningDigests) {
            throw UpdateException("更新包签名与当前应用不一致，已停止安装")
        }
        if (archive.minSdk != release.minSdk || archive.minSdk > sdk) throw UpdateException("更新包不支持当前 Android 版本")
        // Compared as sets, so manifest order and duplicates don't matter; the device only needs
        // one shared ABI, and a package without native libraries runs on any.
        if (archive.abis != release.abis.toSet() || archive.abis.isNotEmpty() && archive.abis.none(supportedAbis::contains)) {
            throw UpdateException("更新包不支持当前设备的 CPU 架构")
        }
    }
}
