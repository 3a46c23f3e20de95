package com.raldarel.app.core.designsystem

/** Fixed, clearly-labeled, NON-LIVE storage values for the preview gallery. */
private object PreviewData {
    /**
     * The "Preview:" prefix keeps these fixed strings from passing as live storage figures.
     */
    const val free = "Preview: 85.9 GB free of 128 GB"
    const val used = "Preview: 42.1 GB used"
}
