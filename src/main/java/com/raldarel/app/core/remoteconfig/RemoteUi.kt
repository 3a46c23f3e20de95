/*
 * Compose UI driven by the remote config: feature gating for screens and media tools, app-wide
 * notice banners and the publisher contact card. Each composable reads the same remoteConfig
 * repository from LocalAppContainer and collects its config flow as state. A new config snapshot
 * therefore recomposes them, and the remember blocks keyed on it recompute their derived values.
 * FeatureGate builds on rememberFeature to choose between the wrapped content and a blocked
 * screen. Outbound links go through openUrl and openPlayListing, which swallow launch failures.
 */
package com.raldarel.app.core.remoteconfig

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.LocalAppContainer

/**
 * A null id returns a fixed FeatureState without asking the repository, so callers can pass null
 * for screens that have no gate.
 */
@Composable
fun rememberFeature(id: String?): FeatureState {
    val repo = LocalAppContainer.current.remoteConfig
    // Here config is read only as a remember key, but reading it subscribes this composable to
    // each new snapshot.
    val config by repo.config.collectAsState()
    // Recompute whenever the config snapshot changes, not on every frame.
    return remember(id, config) { if (id == null) FeatureState(true, false, null) else repo.feature(id) }
}

/**
 * Run the inner content only if the feature gate allows it; otherwise render a
 * "temporarily unavailable" (or maintenance) screen with a Back affordance.
 */
@Composable
fun FeatureGate(id: String?, back: (() -> Unit)?, content: @Composable () -> Unit) {
    val f = rememberFeature(id)
    val telemetry = LocalAppContainer.current.telemetry

    // Anonymous feature-open count when an unblocked gate is shown; the vault is not counted.
    LaunchedEffect(id, f.blocked) {
        // Keying on id and f.blocked counts once on entering composition and again only when
        // either changes. Ordinary recomposition does not recount, and a gate that goes from
        // blocked to unblocked counts a fresh open.
        if (id != null && !f.blocked && id != FeatureIds.VAULT) telemetry.count("feature_open:$id")
    }

    // Returning early keeps the blocked screen out of composition whenever content runs, and an
    // unblocked gate adds no wrapper around content.
    if (!f.blocked) { content(); return }
    MsScreen(stringResource(R.string.feature_unavailable_title), back) { p ->
        Column(
            modifier = Modifier.fillMaxSize().padding(p),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The body title switches to maintenance wording when f.maintenance is set, while the
            // top bar keeps the unavailable title. A null remote message falls back to the stock
            // unavailable body.
            EmptyState(
                icon = Icons.Outlined.Build,
                title = stringResource(if (f.maintenance) R.string.feature_maintenance_title
                                        else R.string.feature_unavailable_title),
                body = f.message ?: stringResource(R.string.feature_unavailable_body),
            )
        }
    }
}

/** The remote flag gating each media tool (null = ungated). */
fun toolFeature(tool: String): String? = when (tool) {
    "photo_compress" -> FeatureIds.PHOTO_COMPRESSION
    "photo_convert" -> FeatureIds.PHOTO_CONVERSION
    "gif" -> FeatureIds.GIF
    "video_trim", "video_convert" -> FeatureIds.VIDEO_CONVERSION
    "video_compress" -> FeatureIds.VIDEO_COMPRESSION
    "audio_extract" -> FeatureIds.AUDIO
    else -> null
}

/**
 * App-wide remote notices, shown non-blockingly at the top of the app: a
 * maintenance/degraded banner when relevant, a required-update banner, and the first
 * announcement that has not been dismissed.
 */
@Composable
fun RemoteNotices(modifier: Modifier = Modifier) {
    val repo = LocalAppContainer.current.remoteConfig
    val config by repo.config.collectAsState()
    val ctx = LocalContext.current
    // Both values are derived once per config snapshot rather than on each recomposition.
    val maintenance = remember(config) { repo.activeMaintenance() }
    val updatePrompt = remember(config) { repo.updatePrompt() }
    // rememberSaveable keeps the dismissed ids across configuration changes, so an announcement
    // hides immediately whatever announcementsToShow returns next.
    var dismissed by rememberSaveable { mutableStateOf(setOf<String>()) }
    // Only one announcement shows at a time. Dismissing it adds its id, which rekeys this block
    // and surfaces the next one; for example, with a and b available and a dismissed, b appears.
    val announcement = remember(config, dismissed) {
        repo.announcementsToShow().firstOrNull { it.id !in dismissed }
    }
    Column(modifier) {
        maintenance?.let { m ->
            val msg = m.message?.localized() ?: stringResource(R.string.remote_maintenance_default)
            // Only the critical and warning severities get warning styling; any other value shows
            // as info.
            val kind = if (m.severity == "critical" || m.severity == "warning") BannerKind.WARNING else BannerKind.INFO
            InfoBanner(msg, Modifier.padding(top = 12.dp), kind)
        }
        // Only the Required variant adds a banner here; any other UpdatePrompt renders nothing.
        if (updatePrompt is UpdatePrompt.Required) {
            InfoBanner(stringResource(R.string.remote_update_required), Modifier.padding(top = 12.dp),
                BannerKind.WARNING, stringResource(R.string.update_now), { openPlayListing(ctx) })
        }
        announcement?.let { a ->
            MsCard(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                // Missing localized text becomes an empty string, so the card still renders rather
                // than disappearing.
                Text(a.title.localized() ?: "", style = Ms.type.titleMedium, color = Ms.colors.textPrimary)
                Text(a.body.localized() ?: "", style = Ms.type.bodyMedium,
                    color = Ms.colors.textSecondary, modifier = Modifier.padding(top = 4.dp))
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.End) {
                    // The Open button exists only for https action URLs; any other scheme leaves
                    // just Dismiss. Opening also marks the announcement seen and hides it before
                    // launching.
                    a.actionUrl?.takeIf { it.startsWith("https://") }?.let { url ->
                        TextButton(onClick = {
                            repo.markAnnouncementSeen(a.id)
                            dismissed = dismissed + a.id
                            openUrl(ctx, url)
                        }) { Text(stringResource(R.string.action_open)) }
                    }
                    // Dismissing both records the id in the repository and hides the card locally
                    // through dismissed.
                    TextButton(onClick = { repo.markAnnouncementSeen(a.id); dismissed = dismissed + a.id }) { Text(stringResource(R.string.action_dismiss)) }
                }
            }
        }
    }
}

/**
 * Any exception from startActivity, such as no activity able to handle the intent, is swallowed.
 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
 */
private fun openUrl(ctx: Context, url: String) {
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Tries the store app's market scheme first. If that launch throws, recoverCatching falls back to
 * the web listing through openUrl, which swallows its own failure.
 */
private fun openPlayListing(ctx: Context) {
    val pkg = ctx.packageName
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.recoverCatching {
        openUrl(ctx, "https://play.google.com/store/apps/details?id=$pkg")
    }
}

/**
 * The publisher contact block (contact name/email/website/address + privacy-policy link).
 * It renders the remote config's `publisher` block when present, and otherwise a fallback
 * email if one is set; with neither, a short explanatory text is shown instead.
 */
@Composable
fun PublisherContactCard(modifier: Modifier = Modifier) {
    val repo = LocalAppContainer.current.remoteConfig
    val config by repo.config.collectAsState()
    val ctx = LocalContext.current
    // p is null both when no config has arrived and when the config has no publisher block.
    val p = config?.publisher
    // A blank fallback email is never displayed as a contact.
    val fallbackEmail: String? = "".takeIf { it.isNotBlank() }

    MsCard(modifier.fillMaxWidth().padding(vertical = 6.dp), 18.dp) {
        Text(stringResource(R.string.pp_contact_t), style = Ms.type.titleMedium)
        Spacer(Modifier.padding(top = 4.dp))
        // When there is neither a publisher block nor a fallback email, only explanatory text is
        // shown, and return@MsCard ends the card's content early.
        if (p == null && fallbackEmail == null) {
            Text(
                stringResource(R.string.pp_contact_b),
                style = Ms.type.bodyMedium,
                color = Ms.colors.textSecondary,
            )
            return@MsCard
        }
        p?.name?.let { Text(it, style = Ms.type.bodyLarge, color = Ms.colors.textPrimary) }
        // The publisher's safeEmail takes precedence over the fallback.
        val email = p?.safeEmail ?: fallbackEmail
        email?.let {
            ContactLink(stringResource(R.string.pp_contact_email), it) {
                runCatching {
                    // SENDTO with a bare mailto: URI carries the address in EXTRA_EMAIL instead;
                    // if no mail app handles it, the tap does nothing.
                    ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                        .putExtra(Intent.EXTRA_EMAIL, arrayOf(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
        p?.safeWebsite?.let { web ->
            ContactLink(stringResource(R.string.pp_contact_website), web.removePrefix("https://")) { openUrl(ctx, web) }
        }
        // A blank address is skipped together with its label, so no empty heading appears.
        p?.address?.takeUnless { it.isBlank() }?.let {
            Text(stringResource(R.string.pp_contact_address), style = Ms.type.labelSmall,
                color = Ms.colors.textSecondary, modifier = Modifier.padding(top = 8.dp))
            Text(it, style = Ms.type.bodyMedium)
        }
        // The null label renders just the policy link text, with no caption above it.
        p?.safePrivacyPolicyUrl?.let { policy ->
            ContactLink(null, stringResource(R.string.pp_full_policy)) { openUrl(ctx, policy) }
        }
    }
}

/**
 * The whole column is a single clickable target with the button role, so the label and the value
 * act as one tap area.
 */
@Composable
private fun ContactLink(label: String?, value: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp).clickable(role = Role.Button, onClick = onClick),
    ) {
        label?.let { Text(it, style = Ms.type.labelSmall, color = Ms.colors.textSecondary) }
        Text(value, style = Ms.type.bodyMedium, color = Ms.colors.accent)
    }
}
