/*
 * Turns a tap on one downloads row into either showing its action sheet or navigating to its
 * details screen, depending on status.
 */
package com.raldarel.app.feature.downloads.ui

import androidx.compose.runtime.MutableState
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.navigation.Routes

// Completed downloads open the action sheet; all others open their details screen.
class DownloadItemClick(
    private val entity: DownloadEntity,
    private val go: (String) -> Unit,
    private val sheetFor: MutableState<DownloadEntity?>,
) : (() -> Unit) {
    /**
     * Status comes from the entity captured at construction, not a fresh read.
     */
    override fun invoke() {
        if (entity.status == DownloadStatus.COMPLETED) {
            sheetFor.value = entity
        } else {
            // Any status other than COMPLETED navigates using the entity's id.
            go(Routes.downloadDetails(entity.id))
        }
    }
}
