/*
 * Lists the vault's deleted items with the days each has left and lets the user select several to
 * restore or purge for good. Selection is a set of item ids held in one state object, which is
 * handed to the toggle, restore and purge helpers. The toolbar actions appear only while something
 * is selected, and permanent deletion goes through a confirmation dialog first.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.ConfirmDialog
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.feature.vault.data.VaultRepository
import kotlinx.coroutines.launch

/** The vault's trash: items wait here until restored, erased, or purged when their time runs out. */
@Composable
fun VaultDeletedScreen(back: () -> Unit) {
    val c = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // The flow starts from null, so until the first list arrives the body draws nothing, and an
    // empty list is told apart from one still loading.
    val items by c.vault.deleted.collectAsState(null)
    // The MutableState itself, not its value, is passed to the helpers below, so each of them gets
    // the same selection holder.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    var confirmPurge by remember { mutableStateOf(false) }
    // Read once per composition; the toolbar, the row icons and the purge title all use this
    // snapshot.
    val sel = selected.value
    MsScreen(
        title = stringResource(R.string.vault_recently_deleted),
        onBack = back,
        actions = {
            if (sel.isNotEmpty()) {
                // Restoring runs in the screen's coroutine scope, so it is tied to this screen's
                // lifetime.
                IconButton({ scope.launch { untrashSelected(c, selected) } }) {
                    Icon(Icons.Filled.Restore, stringResource(R.string.action_restore))
                }
                IconButton({ confirmPurge = true }) {
                    Icon(Icons.Filled.DeleteForever, stringResource(R.string.action_delete_permanently))
                }
            }
        },
    ) { pad ->
        val list = items ?: return@MsScreen
        Column(Modifier.padding(pad).fillMaxSize()) {
            if (list.isEmpty()) {
                EmptyState(stringResource(R.string.vault_deleted_empty), stringResource(R.string.vault_deleted_empty_body))
                return@Column
            }
            InfoBanner(stringResource(R.string.vault_deleted_explain), Modifier.padding(Spacing.gutter))
            LazyColumn {
                // Rows are keyed by item id, so a row keeps its identity when items before it are
                // restored or purged.
                items(list.size, key = { list[it].id }) { i ->
                    val item = list[i]
                    // An item with no deletedAt counts from time zero, so its end lies far in the
                    // past and it shows zero days.
                    val gone = (item.deletedAt ?: 0L) + VaultRepository.TRASH_DAYS * VaultRepository.DAY_MS
                    // Integer division truncates: 2.5 days left shows 2, anything under a day
                    // shows 0, and an overdue item is clamped to 0 instead of going negative.
                    val days = ((gone - System.currentTimeMillis()) / VaultRepository.DAY_MS).toInt().coerceAtLeast(0)
                    val isSel = item.id in sel
                    MsRow(
                        item.meta.name,
                        pluralStringResource(R.plurals.vault_days_left, days, days),
                        icon = if (isSel) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        onClick = VaultItemToggle(isSel, item, selected),
                        showChevron = false,
                    )
                }
            }
        }
    }
    // The title's count comes from the selection at this composition; confirming closes the dialog
    // before the purge starts, and cancelling only closes it.
    if (confirmPurge) {
        ConfirmDialog(
            pluralStringResource(R.plurals.vault_purge_title, sel.size, sel.size),
            stringResource(R.string.vault_purge_body),
            stringResource(R.string.action_delete_permanently),
            { confirmPurge = false; scope.launch { purgeSelected(c, selected) } },
            { confirmPurge = false },
            destructive = true,
        )
    }
}
