/*
 * Pairs a release manifest with the local file holding its package.
 */
package com.teldavo.lychee.update

import java.io.File

data class VerifiedUpdate(val release: UpdateRelease, val file: File)
