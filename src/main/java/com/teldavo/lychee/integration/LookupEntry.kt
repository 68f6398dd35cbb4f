/*
 * Fetches an import entry by id from the repository, or returns null.
 */
package com.teldavo.lychee.integration

internal suspend fun SystemImportActivity.lookupEntry(id: String): ImportEntry? =
    repository.entry(id)
