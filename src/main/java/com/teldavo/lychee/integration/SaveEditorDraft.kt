/*
 * Saves an editor draft, passing the editing digest as the expected digest.
 */
package com.teldavo.lychee.integration

internal suspend fun SystemImportActivity.saveEditorDraft(draft: ImportDraft): ImportEntry? = repository.save(draft, expectedDigest = editingDigest)
