package com.teldavo.lychee.integration

import com.teldavo.lychee.ui.UsageTourStep

/**
 * Pairs tour content with the page and target it points at.
 */
data class ImportGuideStep(
    val page: ImportGuidePage,
    val target: ImportGuideTarget,
    val content: UsageTourStep
)
