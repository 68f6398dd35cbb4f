package com.teldavo.lychee.integration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * For each plan entry in order, this fills in default fields, resolves a variety unless the source
 * is an apple test, then writes the updated entry under ledgerGate; disposed is rechecked after
 * suspensions so a disposed activity gets no writes.
 */
internal suspend fun SystemImportActivity.autoPrefillPass(
    plan: List<ImportEntry>,
    online: Boolean,
    matchingCompleted: Ref.BooleanRef
) {
    // Shared by every item in this pass, so a second item with the same kind, category and query
    // reuses the first lookup's result instead of awaiting another.
    val cache = linkedMapOf<Triple<String, Int?, String>, SystemImportActivity.LookupResult>()
    try {
        plan.forEachIndexed { index, item ->
            if (!disposed) {
                val original = item.draft
                val local = withContext(Dispatchers.IO) { cachedPrefill(original) }
                val prices = ImportRules.targetPrices(original)
                val draft = Ref.ObjectRef<ImportDraft>()
                // Existing category, price type and price date are kept; only missing ones get
                // source-derived defaults, while the three per-jin prices are always replaced by
                // ImportRules.targetPrices.
                draft.element = original.copy(
                    category = original.category ?: if (appleTest(original.source)) 1 else ImportRules.sourceCategory(original.source),
                    priceType = original.priceType ?: ImportRules.defaultPriceType(original.source),
                    priceDate = original.priceDate.ifBlank { ImportRules.chinaDate(original.source.priceObservedAt) },
                    highPricePerJin = prices.highPricePerJin,
                    lowPricePerJin = prices.lowPricePerJin,
                    salePricePerJin = prices.salePricePerJin
                )
                val notes = mutableListOf<String>()
                message = "正在填充第 ${index + 1}/${plan.size} 条：${original.source.productName}"
                if (appleTest(original.source)) {
                    draft.element = ImportPreviewRules.appleDraft(draft.element)
                } else {
                    // Lookup runs only when id or name is blank; if resolve returns null,
                    // varietyId becomes empty and varietyName falls back to varietyCandidate.
                    if (draft.element.varietyId.isBlank() || draft.element.varietyName.isBlank()) {
                        val option = resolve(
                            original = original,
                            online = online,
                            draft = draft,
                            notes = notes,
                            cache = cache,
                            kind = "variety",
                            remembered = local
                        )
                        draft.element = draft.element.copy(
                            varietyId = option?.id.orEmpty(),
                            varietyName = option?.name ?: varietyCandidate(original.source)
                        )
                    }
                }
                draft.element = ImportPrefillRules.applySourcePartnerLabel(draft.element)
                if (!disposed) {
                    val completed = draft.element
                    // The lock serialises ledger updates; the IO work and replace happen only
                    // while not disposed, and a null updatedEntry result leaves the entry
                    // unchanged.
                    ledgerGate.withLock {
                        if (!disposed) {
                            withContext(Dispatchers.IO) { updatedEntry(original, completed, notes) }
                                ?.let { if (!disposed) replace(it) }
                        }
                    }
                }
            }
        }
        if (!disposed) {
            // An entry counts as ready only when it has no preview errors and its id is not
            // excluded.
            val ready = entries.count { previewErrors(it.draft).isEmpty() && it.draft.id !in excludedIds }
            message = when {
                !online -> "报价已准备，登录后可直接导入"
                ready == 0 && plan.isNotEmpty() -> "字段已准备；缺项的记录可修改补充"
                else -> "字段已准备，可导入 $ready 条"
            }
            if (online && !submitting && !backendBrowsing) setWebVisible(false)
            // Set only when the loop finishes without disposal, so a thrown failure leaves it
            // false for the finally block.
            matchingCompleted.element = true
        }
    } catch (@Suppress("TooGenericExceptionCaught") failure: Exception) {
        directStart.cancel()
        if (!disposed) report(failure, "自动填充未完成")
    } finally {
        setPrefilling(false)
        prefillJob = null
        when {
            disposed -> Unit
            // Reached when the pass ran offline but loggedIn is true by the end, so the prefill is
            // requested again.
            !online && loggedIn -> {
                prefillRequested = false
                autoPrefill()
            }
            else -> {
                // True only for an online pass that completed matching while still logged in.
                onlinePrefillComplete = matchingCompleted.element && online && loggedIn
                maybeStartDirectImport()
            }
        }
    }
}

// Lookups are memoised per pass by (kind, category, query).
private suspend fun SystemImportActivity.lookup(
    cache: MutableMap<Triple<String, Int?, String>, SystemImportActivity.LookupResult>,
    kind: String,
    category: Int?,
    query: String
): SystemImportActivity.LookupResult {
    val key = Triple(kind, category, query)
    // A miss awaits the lookup and stores whatever it returns, so a result carrying an error is
    // also reused for the rest of the pass.
    return cache[key] ?: awaitPrefillLookup(kind, category, query).also { cache[key] = it }
}

private suspend fun SystemImportActivity.resolve(
    original: ImportDraft,
    online: Boolean,
    draft: Ref.ObjectRef<ImportDraft>,
    notes: MutableList<String>,
    cache: MutableMap<Triple<String, Int?, String>, SystemImportActivity.LookupResult>,
    kind: String,
    remembered: PrefillOption?
): PrefillOption? {
    val query = remembered?.name ?: if (kind == "variety") varietyCandidate(original.source) else ImportPrefillRules.partnerQuery(original.source)
    // Offline, the remembered option is returned as is, possibly null, and no lookup or note
    // happens.
    if (!online) return remembered
    if (query.isBlank() || kind == "variety" && draft.element.category == null) {
        notes += if (kind == "variety") "标题和详情没有明确品种，请修改补充" else "来源商户未明确，请修改补充"
        return null
    }
    val category = draft.element.category
    // Category is part of the key only for variety lookups; other kinds look up with a null
    // category.
    val result = lookup(cache, kind, category.takeIf { kind == "variety" }, query)
    result.error?.let {
        notes += (if (kind == "variety") "品种" else "收购商") + "：" + it
        return null
    }
    remembered?.let { option ->
        val same = result.options.filter { candidate -> candidate.id == option.id && candidate.name == option.name }
        // A remembered option is kept only if exactly one candidate matches both its id and name
        // and no candidate reuses that id with another name; options (7,"A") and (7,"B") with
        // remembered (7,"A") give one match but are rejected.
        if (same.size == 1 && result.options.none { candidate -> candidate.id == option.id && candidate.name != option.name }) return same.single()
        notes += "记住的" + (if (kind == "variety") "品种" else "收购商") + "档案已变化，请重新匹配"
        return null
    }
    val resolution = if (kind == "variety") ImportPrefillRules.resolveVariety(original.source, result.options) else ImportPrefillRules.resolvePartner(original.source, result.options)
    // When the rules pick no option, their explanation is added to the notes and null is returned.
    resolution.option ?: run { notes += resolution.explanation }
    return resolution.option
}
