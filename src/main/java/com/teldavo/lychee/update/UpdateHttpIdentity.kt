/*
 * Builds the User-Agent string from an app version name, so "2.1.0" is embedded as is and "2 1" is
 * not.
 */
package com.teldavo.lychee.update

internal object UpdateHttpIdentity {
    /** 版本名不符合安全字符集时回退为 OTA，避免控制/分隔字符进入请求头。 */
    fun userAgent(versionName: String): String {
        val safeVersion = versionName.takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,40}")) }
            ?: "OTA"
        return "HemaFruitCollector/$safeVersion (Android; OTA)"
    }
}
