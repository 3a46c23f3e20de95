package com.raldarel.app.feature.settings.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.designsystem.ThemeMode
import kotlinx.coroutines.launch
import java.util.Locale

/** Language tags offered in the language picker, after the "system default" entry. */
private val SUPPORTED_LANGUAGES = listOf("en", "ar", "es", "fr", "pt-BR", "de", "hi")

@Composable
private fun AppearancePage(pad: PaddingValues) {
    // Without an app container, the page draws nothing.
    val container = LocalAppContainer.current ?: return
    val scope = rememberCoroutineScope()
    val settings by container.settingsStore.settings.collectAsStateWithLifecycle()
    // An empty locale list means the app follows the system, so it becomes null to match the
    // "system default" row, whose tag is null. A set locale reads as its tags, for example
    // "pt-BR". This is read during composition and is not observed.
    val current = AppCompatDelegate.getApplicationLocales().toLanguageTags().ifEmpty { null }
    Column(
        modifier = Modifier
            .padding(pad)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.gutter),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GroupedSection(
            title = stringResource(R.string.settings_theme),
            rows = ThemeMode.entries.map { mode ->
                @Composable {
                    // The when covers every ThemeMode, so adding a mode will not compile until it
                    // has a label here.
                    val label = when (mode) {
                        ThemeMode.SYSTEM -> stringResource(R.string.theme_system)
                        ThemeMode.LIGHT -> stringResource(R.string.theme_light)
                        ThemeMode.DARK -> stringResource(R.string.theme_dark)
                    }
                    // setTheme runs in the composition's scope. The check mark moves only once the
                    // settings store emits the new theme.
                    MsRow(
                        title = label,
                        onClick = { scope.launch { container.settingsStore.setTheme(mode) } },
                        showChevron = false,
                        trailing = {
                            if (settings.theme == mode) {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    tint = Ms.colors.accent,
                                )
                            }
                        },
                    )
                }
            },
        )
        GroupedSection(
            title = stringResource(R.string.settings_language),
            footer = stringResource(R.string.settings_language_footer),
            rows = (listOf<String?>(null) + SUPPORTED_LANGUAGES).map { tag ->
                @Composable {
                    // Each language is shown by its own name, capitalised in its own locale.
                    val label = tag?.let { Locale.forLanguageTag(it).let { l ->
                        l.getDisplayName(l).replaceFirstChar { c -> c.titlecase(l) }
                    } } ?: stringResource(R.string.settings_language_system)
                    // An empty list hands the language back to the system. Any other tag becomes
                    // the app-wide locale through AppCompat.
                    MsRow(
                        title = label,
                        icon = if (tag == null) Icons.Filled.Language else null,
                        onClick = {
                            AppCompatDelegate.setApplicationLocales(
                                if (tag == null) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag),
                            )
                        },
                        showChevron = false,
                        trailing = {
                            if (current == tag || (tag != null && current?.startsWith(tag) == true)) {
                                // A row is also checked when the applied tag only begins with its
                                // own, so an applied "fr-CA" checks the "fr" row.
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    tint = Ms.colors.accent,
                                )
                            }
                        },
                    )
                }
            },
        )
    }
}
