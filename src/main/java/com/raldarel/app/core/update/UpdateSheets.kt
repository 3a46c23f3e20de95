/*
 * Compose bottom sheets for app updates and release notes. UpdateSheet collects the shared
 * AppUpdates state flow from the app container and shows different content for each state. Its
 * buttons call back into that same object through startFlexible, completeInstall and
 * dismissedThisSession, and any later state emission re-renders the sheet. WhatsNewSheet has no
 * state; it shows the current version name and one fixed notes string. Title and Sub give both
 * sheets the same centred text styling.
 */
package com.raldarel.app.core.update

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.raldarel.app.BuildConfig
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.BrandMark
import com.raldarel.app.core.designsystem.LoadingIndicator
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsProgressBar
import com.raldarel.app.core.designsystem.Radii
import com.raldarel.app.core.designsystem.Spacing

/**
 * The in-app update sheet. Renders the state of [AppUpdates]: checking, up to date, unavailable,
 * an available update that can be started, download progress, and a restart that completes the install.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateSheet(onDismiss: () -> Unit, checkOnOpen: Boolean = true) {
    val updates = LocalAppContainer.current.updates
    // collectAsState recomposes the sheet on every emission; the same value is also read once
    // inside the LaunchedEffect below.
    val state by updates.state.collectAsState()
    // The launcher has to be registered during composition before it is handed to startFlexible.
    // The empty callback ignores the intent sender's result, so the sheet reacts only to
    // updates.state.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // The result is not used here.
    }
    // Keyed on Unit, this runs once each time the sheet enters composition, not on later state
    // changes. While a download is running or finished, no check is started, so a reopened sheet
    // keeps showing progress or the restart button.
    LaunchedEffect(Unit) {
        if (checkOnOpen && state !is AppUpdates.State.Downloading && state !is AppUpdates.State.Downloaded) updates.check()
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = Radii.sheet, topEnd = Radii.sheet),
        containerColor = Ms.colors.backgroundElevated,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = Spacing.gutter).navigationBarsPadding().padding(bottom = Spacing.l),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandMark(size = 56.dp)
            Spacer(Modifier.height(Spacing.m))
            // Binding the delegated state to a local val lets the compiler smart-cast it, which is
            // what makes s.versionCode and s.percent reachable.
            when (val s = state) {
                // Idle is drawn the same as Checking, since a check is expected to follow when the
                // sheet opens.
                AppUpdates.State.Idle, AppUpdates.State.Checking ->
                    LoadingIndicator(label = stringResource(R.string.update_checking))

                AppUpdates.State.Latest -> {
                    Title(stringResource(R.string.update_latest))
                    // Up to date shows the installed version name from BuildConfig.
                    Sub(stringResource(R.string.update_version, BuildConfig.VERSION_NAME))
                }

                AppUpdates.State.Unavailable -> {
                    Title(stringResource(R.string.update_check))
                    Sub(stringResource(R.string.update_unavailable))
                }

                is AppUpdates.State.Available -> {
                    Title(stringResource(R.string.update_available))
                    // Shows the offered integer version code, not a name, in the same format
                    // string: a versionCode of 42 appears as "42".
                    Sub(stringResource(R.string.update_version, s.versionCode.toString()))
                    Spacer(Modifier.height(Spacing.l))
                    MsPrimaryButton(stringResource(R.string.update_now), onClick = { updates.startFlexible(launcher) }, modifier = Modifier.fillMaxWidth())
                    // Only this button sets dismissedThisSession, and it does so before closing.
                    // Dismissing by swipe or scrim goes straight to onDismiss and leaves the flag
                    // unset.
                    TextButton(onClick = { updates.dismissedThisSession = true; onDismiss() }) {
                        Text(stringResource(R.string.update_later), color = Ms.colors.textTertiary, style = Ms.type.labelLarge)
                    }
                }

                is AppUpdates.State.Downloading -> {
                    Title(stringResource(R.string.update_downloading, s.percent))
                    Spacer(Modifier.height(Spacing.m))
                    // percent is turned into a fraction. The float divisor matters: 45 gives 0.45,
                    // while integer division would give 0 for every value below 100.
                    MsProgressBar(progress = s.percent / 100f)
                }

                AppUpdates.State.Downloaded -> {
                    Title(stringResource(R.string.update_ready))
                    Spacer(Modifier.height(Spacing.l))
                    // Restarting is left to completeInstall; the sheet stays open until the state
                    // changes or the user dismisses it.
                    MsPrimaryButton(stringResource(R.string.update_restart), onClick = { updates.completeInstall() }, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/** A short "What's new" sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhatsNewSheet(onDismiss: () -> Unit) {
    // No sheetState is passed here, so this sheet keeps the default behaviour and may rest
    // partially expanded, unlike UpdateSheet, which skips that stage.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = Radii.sheet, topEnd = Radii.sheet),
        containerColor = Ms.colors.backgroundElevated,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.gutter).navigationBarsPadding().padding(bottom = Spacing.l),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.update_notes_title, BuildConfig.VERSION_NAME),
                style = Ms.type.titleLarge, color = Ms.colors.textPrimary,
            )
            Spacer(Modifier.height(Spacing.m))
            // The notes come from one fixed resource and do not change with the version name shown
            // in the title.
            Text(
                stringResource(R.string.update_notes_1_0),
                style = Ms.type.bodyLarge, color = Ms.colors.textSecondary,
            )
            Spacer(Modifier.height(Spacing.l))
            MsPrimaryButton(stringResource(R.string.action_done), onClick = onDismiss, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Centred large title in the primary text colour, used for each state heading in UpdateSheet.
 */
@Composable
private fun Title(text: String) {
    Text(text, style = Ms.type.titleLarge, color = Ms.colors.textPrimary, textAlign = TextAlign.Center)
}

/**
 * Centred secondary line with a 4dp top gap so it sits just under a Title.
 */
@Composable
private fun Sub(text: String) {
    Text(text, style = Ms.type.bodyMedium, color = Ms.colors.textSecondary, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
}
