/*
 * Saves the given draft with a fixed message and a digest of the current entry's draft.
 */
package com.teldavo.lychee.integration

internal class SaveSourceLabelDraft(
    private val activity: SystemImportActivity,
    private val draft: ImportDraft,
    private val current: ImportEntry,
) {
    suspend operator fun invoke() = activity.repository.save(
        draft,
        "\u6765\u6e90\u6807\u7b7e\u5df2\u81ea\u52a8\u51c6\u5907",
        ImportRules.digest(current.draft),
    )
}
