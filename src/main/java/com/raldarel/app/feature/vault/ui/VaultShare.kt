/*
 * Shares one vault item: the vault makes share copies, the session's holdOpen flag is set, and the
 * copies' URIs go to shareUris.
 */
package com.raldarel.app.feature.vault.ui

import android.content.Context
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.ui.shareUris
import com.raldarel.app.feature.vault.data.VaultItem

internal suspend fun shareItem(container: AppContainer, item: VaultItem, ctx: Context) {
    val copies = container.vault.shareCopies(listOf(item.id))
    container.session.holdOpen = true
    // Keeps only the first component of each copy, its URI.
    val uris = copies.map { (uri) -> uri }
    shareUris(ctx, uris, item.meta.mime, ctx.getString(R.string.action_share))
}
