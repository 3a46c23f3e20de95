package com.raldarel.app.feature.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.BuildConfig
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.feature.onboarding.AppMark
import com.raldarel.app.navigation.Routes
import kotlinx.coroutines.launch

@Composable
private fun AboutPage(back: () -> Unit, go: (String) -> Unit) {
    MsScreen(title = stringResource(R.string.about_title), onBack = back) { pad ->
        Column(
            modifier = Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = Spacing.gutter),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(Spacing.l))
            AppMark(size = 88.dp)
            Spacer(Modifier.height(Spacing.m))
            Text(stringResource(R.string.app_full_name), style = Ms.type.titleLarge)
            Text(stringResource(R.string.app_tagline), style = Ms.type.bodyLarge, color = Ms.colors.accent)
            Text(
                stringResource(R.string.about_version, BuildConfig.VERSION_NAME.removeSuffix("-debug")),
                style = Ms.type.bodySmall,
                color = Ms.colors.textSecondary,
                modifier = Modifier.padding(top = 8.dp),
            )
            Spacer(Modifier.height(Spacing.l))

            MsCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.about_purpose_body),
                    style = Ms.type.bodyMedium,
                )
            }

            TextButton(onClick = { go(Routes.settings("licenses")) }) {
                Text(stringResource(R.string.about_open_source))
            }
            Text(
                stringResource(R.string.about_trademarks),
                style = Ms.type.bodySmall,
                color = Ms.colors.textSecondary,
                modifier = Modifier.padding(vertical = Spacing.m),
            )
        }
    }
}

/* ---------------------------------------------------------------- History */

@Composable
fun HistoryScreen(back: () -> Unit) {
    val c = LocalAppContainer.current
    // A null initial value keeps "still loading" apart from "loaded but empty", which the
    // empty-state check needs.
    val ops by c.db.operations().all().collectAsState(initial = null)
    // Default settings are used until the store first emits, so the sensitive filter runs on
    // defaults for that first frame.
    val s by c.settings.settings.collectAsState(initial = AppSettings())
    MsScreen(
        title = stringResource(R.string.settings_history),
        onBack = back,
        actions = {
            TextButton(onClick = {
                c.scope.launch {
                    c.db.operations().clearNonSensitive()
                }
            }) { Text(stringResource(R.string.settings_history_clear)) }
        },
    ) { pad ->
        // Sensitive entries are hidden unless vault activity is shown; null while still loading
        val foldered = ops?.filter { !(it.sensitive && !s.showVaultActivity) }
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(Spacing.gutter)) {
            // The empty state appears only once the query has emitted and the filtered list is
            // empty, so nothing flashes while the list is still loading.
            if (foldered != null && foldered.isEmpty()) item { EmptyState(stringResource(R.string.history_empty), stringResource(R.string.history_empty_desc)) }
            // Rows are keyed by id, so ids must be unique or LazyColumn throws; stable keys keep
            // row identity across list updates.
            items(foldered ?: emptyList(), key = { it.id }) { o ->
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        if (o.outcome == "SUCCESS") Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
                        null,
                        tint = if (o.outcome == "SUCCESS") Ms.colors.accent else Ms.colors.warning,
                    )
                    Spacer(Modifier.width(Spacing.m))
                    // Weight 1 gives the text all the width left after the icon and spacer.
                    Column(Modifier.weight(1f)) {
                        Text(o.summary, style = Ms.type.bodyMedium)
                        Text(
                            Formatting.relativeTime(o.createdAt) + " · " + Formatting.formatBytes(o.bytesProcessed),
                            style = Ms.type.bodySmall,
                            color = Ms.colors.textSecondary,
                        )
                    }
                }
            }
        }
    }
}
