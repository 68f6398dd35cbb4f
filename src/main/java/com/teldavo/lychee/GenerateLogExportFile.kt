/*
 * Returns the log snapshot file produced by AppLog.
 */
package com.teldavo.lychee

import com.teldavo.lychee.diagnostic.AppLog
import java.io.File

fun exportLogSnapshot(): File {
    return AppLog.exportSnapshot()
}
