package com.raldarel.app.feature.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Brightness6
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.navigation.Routes

// Scrollable body of the settings screen, grouped into sections of rows.
@Composable
private fun SettingsScreenContent(
    tint: Color,
    go: (String) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    c: com.raldarel.app.AppContainer,
    st: androidx.compose.runtime.State<SettingsUiState>,
    privacyRequired: androidx.compose.runtime.State<Boolean>,
    ctx: android.content.Context,
    updateSheet: MutableState<Boolean>,
    whatsNew: MutableState<Boolean>,
    pad: PaddingValues,
) {
    // The outer padding applies the caller's insets outside the scroll, so they stay fixed; the
    // gutter comes after verticalScroll and so scrolls with the content.
    Column(Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = Spacing.gutter)) {
        // GENERAL
        GroupedSection(stringResource(R.string.settings_general), rows = listOf(
            {
                // The language row opens the same "appearance" route as the row below it.
                MsRow(
                    title = stringResource(R.string.settings_language),
                    icon = Icons.Outlined.Language,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.settings("appearance")) } },
                )
            },
            {
                MsRow(
                    title = stringResource(R.string.settings_appearance),
                    subtitle = stringResource(R.string.settings_appearance_sub),
                    icon = Icons.Outlined.Brightness6,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.settings("appearance")) } },
                )
            },
            {
                MsRow(
                    title = stringResource(R.string.settings_notifications),
                    icon = Icons.Outlined.Notifications,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.settings("notifications")) } },
                )
            },
        ))

        // DOWNLOADS
        GroupedSection(stringResource(R.string.settings2_downloads), rows = listOf(
            {
                MsRow(
                    title = stringResource(R.string.settings_download_defaults),
                    icon = Icons.Outlined.Download,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.settings("downloads")) } },
                )
            },
            {
                // These download rows get the coroutine scope, the container and the UI state, so
                // they can read st and launch work themselves. The third row only reads st and
                // navigates.
                DownloadsSecondRow(tint, scope, c, st)
            },
            {
                DownloadsThirdRow(tint, go, st)
            },
            {
                DownloadsFourthRow(tint, scope, c, st)
            },
        ))

        // PRIVACY & SECURITY
        val sec = Ms.colors.security
        // buildList is used because the number of rows depends on privacyRequired, which a fixed
        // listOf cannot express.
        GroupedSection(
            title = stringResource(R.string.settings_privacy_security),
            rows = buildList<@Composable () -> Unit> {
                add { PinRow(sec, go) }
                add { BiometricRow(sec, go) }
                add { LockTimeoutRow(sec, go) }
                add { HideNotificationsRow(sec, go) }
                add { HideRecentsRow(sec, go) }
                // This row appears only while privacyRequired is true. Reading .value here makes
                // the section recompose and add or drop the row when the flag changes.
                if (privacyRequired.value) add { RequirePrivacyRow(sec, ctx, c) }
                add { AutoDeleteRow(sec, go) }
            },
        )

        // STORAGE
        GroupedSection(stringResource(R.string.settings2_storage), rows = listOf(
            {
                MsRow(
                    title = stringResource(R.string.settings_storage_sync),
                    subtitle = stringResource(R.string.settings2_storage_sub),
                    icon = Icons.Outlined.Cloud,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.settings("storage")) } },
                )
            },
            {
                MsRow(
                    title = stringResource(R.string.settings_ai_indexing),
                    subtitle = stringResource(R.string.settings2_ai_sub),
                    icon = Icons.Outlined.AutoAwesome,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.AISearch) } },
                )
            },
            {
                MsRow(
                    title = stringResource(R.string.settings_backup),
                    subtitle = stringResource(R.string.settings_backup_sub),
                    icon = Icons.Outlined.FileUpload,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.settings("backup")) } },
                )
            },
            {
                MsRow(
                    title = stringResource(R.string.settings_restore),
                    subtitle = stringResource(R.string.settings_restore_sub),
                    icon = Icons.Outlined.CloudDownload,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.settings("restore")) } },
                )
            },
        ))

        // APPLICATION
        GroupedSection(stringResource(R.string.settings2_application), rows = listOf(
            {
                // UpdateRow receives the updateSheet state, so whether the update sheet is shown
                // is controlled by the caller.
                UpdateRow(tint, updateSheet)
            },
            {
                MsRow(
                    title = stringResource(R.string.settings_whats_new),
                    icon = Icons.Outlined.AutoAwesome,
                    tint = tint,
                    onClick = {
                        whatsNew.value = true
                    },
                )
            },
            {
                MsRow(
                    title = stringResource(R.string.settings2_about),
                    subtitle = stringResource(R.string.settings2_about_sub),
                    icon = Icons.Outlined.Info,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.About) } },
                )
            },
        ))

        // SUPPORT
        GroupedSection(stringResource(R.string.settings_support), rows = listOf(
            {
                MsRow(
                    title = stringResource(R.string.settings2_help),
                    icon = Icons.Outlined.MenuBook,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.settings("help")) } },
                )
            },
            {
                MsRow(
                    title = stringResource(R.string.settings2_feedback),
                    icon = Icons.Outlined.Feedback,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.settings("feedback")) } },
                )
            },
        ))

        // The trailing space keeps the last section off the bottom edge when the list is scrolled
        // to its end.
        Spacer(Modifier.height(Spacing.xl))
    }
}
