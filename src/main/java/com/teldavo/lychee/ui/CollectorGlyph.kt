package com.teldavo.lychee.ui

/**
 * Tab glyphs. The values stay semantic (search / results / device / gear) so the screen code reads
 * in intent.
 */
internal enum class CollectorGlyph {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal-based comparisons.
     */
    Search,
    Results,
    System,
    Settings,
    /** In-screen back navigation. */
    Back,
    Help,
}
