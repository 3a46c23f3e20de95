package com.raldarel.app.feature.settings.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.raldarel.app.BuildConfig
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.designsystem.MsPreview
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.MsText
import com.raldarel.app.core.designsystem.PillButton
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.permissions.MediaAccess
import java.util.Locale

@Composable
private fun TextPage(title: Int, back: () -> Unit, sections: List<Pair<Int, Int>>, footer: (@Composable () -> Unit)? = null) {
    MsScreen(stringResource(title), back) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = androidx.compose.foundation.layout.PaddingValues(Spacing.gutter)) {
            items(sections.size) { i ->
                val (h, b) = sections[i]
                // Each pair is (heading, body) string resources. A zero id is never a valid
                // resource, so 0 skips that half of the entry.
                if (h != 0) MsText(stringResource(h), style = MaterialTheme.typography.titleMedium, modifier = Modifier.fillMaxWidth().padding(top = Spacing.l, bottom = Spacing.xs))
                if (b != 0) MsText(stringResource(b), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (footer != null) item { footer() }
        }
    }
}

/**
 * A URL is opened with ACTION_VIEW when its card is tapped.
 */
private data class Lib(val name: String, val license: String, val url: String)
private val LIBS = listOf(
    Lib("AndroidX (Compose, Room, Navigation, Media3, Media Library)", "Apache-2.0", "https://developer.android.com"),
    Lib("Kotlin", "Apache-2.0", "https://kotlinlang.org"),
    Lib("Koin", "Apache-2.0", "https://insert-koin.io"),
    Lib("Coil", "Apache-2.0", "https://coil-kt.github.io/coil/"),
    Lib("SQLCipher for Android", "BSD-3-Clause (design §2.12)", "https://www.zetetic.net/sqlcipher/"),
    Lib("Google Mobile Ads (AdMob)", "Google APIs licence", "https://admob.google.com"),
    Lib("Google Consent (UMP)", "Google APIs licence", "https://developers.google.com"),
)

@Composable
private fun LicensesPage(back: () -> Unit) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    MsScreen(stringResource(R.string.settings_licenses), back) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = androidx.compose.foundation.layout.PaddingValues(Spacing.gutter)) {
            item {
                MsText(
                    stringResource(R.string.credits_app),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = Spacing.s, bottom = Spacing.m),
                )
            }
            // Entries appear in the same order as in LIBS.
            items(LIBS.size) { i -> LicenseItem(ctx, LIBS[i]) }
        }
    }
}

@Composable
private fun LicenseItem(ctx: android.content.Context, lib: Lib) {
    com.raldarel.app.core.designsystem.MsCard(
        onClick = {
            runCatching { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(lib.url))) }
        },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    ) {
        MsText(lib.name, style = MaterialTheme.typography.titleSmall)
        MsText(lib.license, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun DiagnosticsPage(back: () -> Unit) {
    val c = LocalAppContainer.current
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val ready by c.ads.ready.collectAsState()
    val setUp by c.vaultManager.isSetUp().collectAsState()
    // This is the primary locale, the first entry in the configuration's locale list.
    val locale = LocalConfiguration.current.locales[0]
    // Once set, this stays true while the page remains in composition. The button label never
    // reverts to the copy text.
    var copied by remember { mutableStateOf(false) }

    // This is rebuilt on every recomposition, so the copied text always matches the values shown
    // on screen.
    val report = buildString {
        appendLine("RaldaRel ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) ${if (BuildConfig.DEBUG) "debug" else "release"}")
        appendLine("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("Device ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("Locale ${locale.toLanguageTag()}")
        appendLine("Media access ${MediaAccess.visual(ctx)} / audio ${MediaAccess.audio(ctx)} / notifications ${MediaAccess.notificationsGranted(ctx)}")
        // Comparing with true prints false for any value other than exactly true, so a state not
        // yet known reads as false.
        appendLine("Ads enabled ${BuildConfig.ADS_ENABLED}, test ${BuildConfig.ADS_USE_TEST_IDS}, initialised ${ready == true}")
        appendLine("Vault set up ${setUp == true}")
        // Locale.ROOT keeps the size format the same whatever the user's locale. The user's locale
        // is reported separately on its own line.
        appendLine("Free storage ${Formatters.bytes(c.media.storageInfo().freeBytes, Locale.ROOT)}")
    }

    MsScreen(stringResource(R.string.settings_diagnostics), back) { pad ->
        Column(Modifier.padding(pad).padding(Spacing.gutter).fillMaxSize()) {
            MsText(report, style = MaterialTheme.typography.bodyMedium, selectable = true)
            Spacer(Modifier.height(Spacing.m))
            PillButton(
                label = stringResource(if (copied) R.string.diag_copied else R.string.diag_copy),
                onClick = {
                    val cm = ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("diagnostics", report))
                    copied = true
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun SettingsScreenPreview() {
    MsPreview { SettingsMenu(onOpenPage = {}) }
}
