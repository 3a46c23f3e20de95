package com.raldarel.app.feature.settings.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.MsSecondaryButton
import com.raldarel.app.core.designsystem.SectionHeader
import com.raldarel.app.core.designsystem.Spacing

/** Diagnostics viewer: shows the report with a copy action and a feedback contact. */
@Composable
private fun DiagnosticsPage(c: AppContainer, report: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Plain remember, not rememberSaveable: the "copied" label lasts only while this composition
    // lives and never resets to false on its own.
    var copied by remember { mutableStateOf(false) }
    MsScreen(stringResource(R.string.settings_diagnostics), onBack) { pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.gutter, vertical = 0.dp)) {
            Text(
                stringResource(R.string.diag_intro),
                style = Ms.type.bodyMedium,
                color = Ms.colors.textSecondary,
            )
            MsCard(Modifier.fillMaxWidth().padding(vertical = Spacing.m)) {
                Text(report, style = Ms.type.bodySmall)
            }
            MsSecondaryButton(
                stringResource(if (copied) R.string.diag_copied else R.string.diag_copy),
                onClick = {
                    val cb = ctx.getSystemService(android.content.ClipboardManager::class.java)
                    cb.setPrimaryClip(android.content.ClipData.newPlainText("RaldaRel diagnostics", report))
                    copied = true
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Sends the diagnostics report to the publisher's support address from the live config.
            val publisher = c.remoteConfig.config.collectAsState(null).value?.publisher
            // A null config (before the first emission), a null publisher and a null email all
            // collapse to "", so the feedback button stays hidden until a non-blank address is
            // known.
            val devEmail = publisher?.safeEmail.orEmpty()
            if (devEmail.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                MsSecondaryButton(
                    stringResource(R.string.diag_feedback),
                    onClick = {
                        runCatching {
                            // runCatching swallows the failure when no app handles mailto, such as
                            // ActivityNotFoundException, so the tap then does nothing instead of
                            // crashing the screen.
                            ctx.startActivity(
                                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                                    .putExtra(Intent.EXTRA_EMAIL, arrayOf(devEmail))
                                    .putExtra(Intent.EXTRA_SUBJECT, "RaldaRel feedback")
                                    .putExtra(Intent.EXTRA_TEXT, report),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // Empty state: no published contact means no support button.
                Text(
                    stringResource(R.string.diag_no_contact),
                    style = Ms.type.bodySmall,
                    color = Ms.colors.textSecondary,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // Crash-reporting notice.
            Text(
                stringResource(R.string.diag_no_crash_reporting),
                style = Ms.type.bodySmall,
                color = Ms.colors.textSecondary,
                modifier = Modifier.padding(vertical = Spacing.m),
            )
        }
    }
}

@Composable
private fun AboutPage(back: () -> Unit, go: (String) -> Unit) =
    MsScreen(stringResource(R.string.settings_about), back) { pad -> AboutContent(pad, go) }

@Composable
private fun AboutContent(pad: PaddingValues, go: (String) -> Unit) {
    val c = LocalContainer.current
    val ctx = LocalContext.current
    // Keyed on the context, so the package lookup runs once per context, not on every
    // recomposition; a lookup failure or a null versionName both yield "".
    val version = remember(ctx) {
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
            .getOrNull().orEmpty()
    }
    // Reads the live remote config; sections below render only when it has loaded.
    val rc = c.remoteConfig.config.collectAsState(initial = null).value
    Column(
        Modifier
            .padding(pad)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.gutter, vertical = 0.dp),
    ) {
        // Kotlin's uppercase() is locale-invariant, so the header casing does not depend on the
        // device language.
        SectionHeader(stringResource(R.string.brand_name).uppercase(), first = true)
        MsCard(Modifier.fillMaxWidth()) {
            Text(
                stringResource(R.string.brand_tagline),
                style = Ms.type.titleSmall,
                modifier = Modifier.padding(bottom = Spacing.s),
            )
            // From live-config features.roadmap, else the offline phrase.
            VersionRow(
                version, rc?.features?.roadmap,
                offlineFallback = stringResource(R.string.about_offline_fallback),
            )
        }
        if (rc?.publisher != null) {
            // The Twitter row takes safeTwitterUrl directly, while the website, email and GitHub
            // rows render only when their values are non-null.
            Link(rc.publisher.safeTwitterUrl, R.string.publisher_twitter_title, rc.publisher.safeTwitterDisplay) { open(ctx, it) }
            rc.publisher.safeWebsiteUrl?.let { w -> Link(w, R.string.publisher_website_title, w, tone = LinkTone.AUTO) { open(ctx, it) } }
            rc.publisher.safeEmail?.let { e ->
                Link("mailto:$e", R.string.publisher_email_title, e, tone = LinkTone.AUTO) {
                    // The email row builds its own SENDTO intent instead of going through open(),
                    // so the address arrives as a mailto target.
                    ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$e")))
                }
            }
            rc.publisher.safeGithubUrl?.let { g -> Link(g, R.string.publisher_github_title, g, tone = LinkTone.AUTO) { open(ctx, it) } }
        }
        // The licence rows appear only once a config carrying a licence has arrived; while rc is
        // still null the section is absent, not empty.
        if (rc?.license != null) {
            Link(rc.license.safeSourceUrl, R.string.license_source_title, R.string.license_source_sub) { open(ctx, it) }
            Link(rc.license.safeNoticesArticleUrl, R.string.license_notices_title, R.string.license_notices_sub) { open(ctx, it) }
            Text(
                "${rc.license.spdx}${rc.license.safeCopyright?.let { " · $it" } ?: ""}",
                style = Ms.type.bodySmall, color = Ms.colors.textTertiary,
                modifier = Modifier.padding(horizontal = Spacing.gutter, vertical = Spacing.s),
            )
        }

        // What ships in this version.
        ShippedFeatures()

        // What's under development, shown only once the live config has loaded.
        UnderDevelopment(rc != null)
    }
}
