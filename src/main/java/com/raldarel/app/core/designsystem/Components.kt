/*
 * Provides the app's shared Compose building blocks: a screen frame and top bar, cards and grouped
 * sections, list rows, buttons, banners, pills, empty states, dialogs, progress indicators,
 * skeletons, tiles and text fields. Colours and type come from `Ms.colors` and `Ms.type`, and
 * sizes from `Spacing` and `Radii`. Optional slots default to the shared `ComponentSlots` lambdas.
 * Many entry points are thin wrappers that fix a few arguments: `MsFact`, `MsListItem`,
 * `MsSettingRow`, `MsSwitchRow` and `MsSettingToggle` end in `MsRow` or `KeyValueRow`, and
 * `MsButton`, `PillButton`, `MsStatusBanner` and `MsEmptyState` delegate likewise. Only
 * `MsLanguageRow` keeps state of its own, a remembered flag for whether its menu is open.
 */
package com.raldarel.app.core.designsystem

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.raldarel.app.R
import java.util.Locale

// ── Scaffolding ───────────────────────────────────────────────────────────────

/** Screen frame: top bar (back arrow when [onBack] is set, [actions]), snackbar host and FAB. */
@Composable
fun MsScreen(
    title: String,
    onBack: (() -> Unit)? = null,
    snackbarHostState: SnackbarHostState? = null,
    actions: @Composable RowScope.() -> Unit = ComponentSlots.emptyRowContent,
    fab: @Composable () -> Unit = ComponentSlots.emptySlot,
    content: @Composable (PaddingValues) -> Unit,
) {
    // The snackbar host is composed only when a `SnackbarHostState` is passed. `content` receives
    // the Scaffold's `PaddingValues` and has to apply them itself to stay clear of the top bar.
    Scaffold(
        topBar = { MsTopBar(title, onBack, actions) },
        snackbarHost = { snackbarHostState?.let { SnackbarHost(it) } },
        floatingActionButton = fab,
        containerColor = Ms.colors.background,
        contentColor = Ms.colors.textPrimary,
        content = content,
    )
}

/** Top app bar in the screen background colour. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MsTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = ComponentSlots.emptyRowContent,
) {
    // The navigation slot renders nothing when `onBack` is null, so the back arrow appears only
    // for screens that pass a handler. Long titles stay on one line and end in an ellipsis.
    TopAppBar(
        title = { Text(title, style = Ms.type.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = { onBack?.let { IconButton(onClick = it, content = ComponentSlots.backIcon) } },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Ms.colors.background,
            titleContentColor = Ms.colors.textPrimary,
            navigationIconContentColor = Ms.colors.textPrimary,
            actionIconContentColor = Ms.colors.textPrimary,
        ),
    )
}

/** Rounded card; clickable when [onClick] is set, outlined in the accent when [selected]. */
@Composable
fun MsCard(
    modifier: Modifier = Modifier,
    corner: Dp = Radii.mainCard,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(Spacing.l),
    selected: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is used for `clip`, `border` and the `Surface`, so the corners, the selection
    // outline and the click ripple all follow `corner`.
    val shape = RoundedCornerShape(corner)
    // `clip` comes before `clickable` in the chain, so the ripple is cut to the rounded shape. The
    // border is 2.dp in the accent colour only while `selected` is true.
    Surface(
        modifier
            .clip(shape)
            .then(if (selected) Modifier.border(2.dp, Ms.colors.accent, shape) else Modifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = shape,
        color = Ms.colors.card,
        contentColor = Ms.colors.textPrimary,
    ) {
        Column(Modifier.padding(contentPadding), content = content)
    }
}

/** A titled group of rows on one card, divided by hairlines, with an optional footer note. */
@Composable
fun GroupedSection(
    title: String? = null,
    footer: String? = null,
    rows: List<@Composable () -> Unit>,
) {
    // The title sits above the card, outside it, and the footer sits below it.
    Column(Modifier.fillMaxWidth().padding(vertical = Spacing.s)) {
        // The title is marked as a semantics heading so accessibility services can jump between
        // sections.
        title?.let {
            Text(
                it,
                style = Ms.type.labelLarge,
                color = Ms.colors.textSecondary,
                modifier = Modifier.padding(start = Spacing.l, bottom = Spacing.s).semantics { heading() },
            )
        }
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(Radii.secondaryCard),
            color = Ms.colors.card,
            contentColor = Ms.colors.textPrimary,
        ) {
            Column {
                // A divider is placed before every row except the first, so three rows get two
                // dividers, each inset by `Spacing.l` from the start.
                rows.forEachIndexed { i, row ->
                    if (i > 0) MsDivider(Modifier.padding(start = Spacing.l))
                    row()
                }
            }
        }
        footer?.let {
            Text(
                it,
                style = Ms.type.bodySmall,
                color = Ms.colors.textSecondary,
                modifier = Modifier.padding(start = Spacing.l, end = Spacing.l, top = Spacing.s),
            )
        }
    }
}

/** Section heading with an optional trailing action; [first] drops the top gap. */
@Composable
fun SectionHeader(
    title: String,
    action: (@Composable () -> Unit)? = null,
    first: Boolean = false,
) {
    // `first` sets the top padding to 0 instead of `Spacing.l`, for a header at the very top of a
    // screen.
    Row(
        Modifier.fillMaxWidth().padding(top = if (first) 0.dp else Spacing.l, bottom = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` lets the title take all width the action leaves, which pushes the action to
        // the end of the row.
        Text(
            title,
            style = Ms.type.titleMedium,
            color = Ms.colors.textPrimary,
            modifier = Modifier.weight(1f).semantics { heading() },
        )
        action?.invoke()
    }
}

/** A [SectionHeader] followed by its content. */
@Composable
fun MsSection(
    title: String,
    first: Boolean = false,
    content: (@Composable () -> Unit)? = null,
) {
    // Always passes no action; callers that need one call `SectionHeader` directly.
    SectionHeader(title, first = first)
    content?.invoke()
}

/** Label at the head of a card's content. */
@Composable
fun MsSectionLabel(text: String) = SubtleHeader(text, Modifier)

/** Hairline divider in the theme's divider colour. */
@Composable
fun MsDivider(modifier: Modifier = Modifier) =
    HorizontalDivider(modifier, thickness = Dp.Hairline, color = Ms.colors.divider)

/** Vertical gap. */
@Composable
fun MsGap(size: Dp = Spacing.m) = Spacer(Modifier.height(size))

/** Small titled note. */
@Composable
fun MsFooter(title: String, body: String) {
    Column(Modifier.padding(start = Spacing.s)) {
        Text(title, style = Ms.type.labelMedium, color = Ms.colors.textSecondary)
        Text(body, style = Ms.type.bodySmall, color = Ms.colors.textTertiary)
    }
}

// ── Rows ──────────────────────────────────────────────────────────────────────

/**
 * List row: [leading] content or an [icon] in [tint], title with optional subtitle, an optional
 * [value] and [trailing] content, and a chevron (by default when the row is clickable).
 */
@Composable
fun MsRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    tint: Color = Ms.colors.accent,
    onClick: (() -> Unit)? = null,
    showChevron: Boolean = onClick != null,
    destructive: Boolean = false,
    value: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // `clickable` comes before `heightIn` and `padding`, so the whole row, padding included, is
    // the tap target. The row is at least 52.dp tall.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = 52.dp)
            .padding(horizontal = Spacing.l, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.m),
    ) {
        // `leading` wins when both it and `icon` are given. When neither is given, the text column
        // starts right at the start padding.
        when {
            leading != null -> leading()
            // `destructive` replaces the given `tint` with the error colour, for the icon and for
            // the title below.
            icon != null -> Icon(
                icon,
                contentDescription = null,
                tint = if (destructive) Ms.colors.error else tint,
                modifier = Modifier.size(22.dp),
            )
        }
        // The text column takes all remaining width, so `value`, `trailing` and the chevron keep
        // their natural size at the end.
        Column(Modifier.weight(1f)) {
            Text(title, style = Ms.type.bodyLarge, color = if (destructive) Ms.colors.error else Ms.colors.textPrimary)
            subtitle?.let { Text(it, style = Ms.type.bodySmall, color = Ms.colors.textSecondary) }
        }
        value?.let {
            Text(it, style = Ms.type.bodyMedium, color = Ms.colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // `trailing` runs in this row's `RowScope`, so it can use row modifiers such as `weight`
        // or `align`.
        trailing?.invoke(this)
        // `showChevron` defaults to `onClick != null`, so clickable rows get a chevron unless the
        // caller passes false.
        if (showChevron) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Ms.colors.textTertiary)
        }
    }
}

/** Label on the start side, value on the end side. */
@Composable
fun KeyValueRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // The weights 1 and 1.5 split the width left after the spacer 40/60, since 1 / 2.5 = 0.4.
    // `Alignment.Top` keeps wrapped multi-line values aligned with the label's first line.
    Row(modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Text(label, style = Ms.type.bodyMedium, color = Ms.colors.textSecondary, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(Spacing.m))
        Text(value, style = Ms.type.bodyMedium, color = Ms.colors.textPrimary, textAlign = TextAlign.End, modifier = Modifier.weight(1.5f))
    }
}

@Composable
fun MsFact(label: String, value: String) = KeyValueRow(label, value)

@Composable
fun MsListItem(headline: String, supporting: String?, showChevron: Boolean, onClick: () -> Unit) =
    MsRow(headline, supporting, onClick = onClick, showChevron = showChevron)

/**
 * `onClick` is never null here, so the row always shows a chevron.
 */
@Composable
fun MsSettingRow(label: String, value: String? = null, onClick: () -> Unit) =
    MsRow(label, value = value, onClick = onClick)

/** Row with a switch; tapping the row flips it too. */
@Composable
fun MsSwitchRow(label: String, detail: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    MsRow(label, detail, onClick = { onCheckedChange(!checked) }, showChevron = false, trailing = { MsSwitch(checked, onCheckedChange) })

/**
 * Shows the label only, with no detail line. The row and the switch both call `onChange`.
 */
@Composable
fun MsSettingToggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) = MsSwitchRow(label, null, value, onChange)

/** Language row: shows [value]; a tap opens a menu of [languages] (BCP-47 tags, by own name). */
@Composable
fun MsLanguageRow(value: String, languages: List<String>, onSelect: (String) -> Unit) {
    // The open flag is remembered only while this row stays in composition. It starts closed each
    // time the row re-enters.
    var open by remember { mutableStateOf(false) }
    Box {
        // The row and the menu share a `Box`, so the `DropdownMenu` is anchored to the row.
        MsRow(stringResource(R.string.settings_language), value = value, onClick = { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each tag becomes a `Locale`, and its name is shown in that same locale. For example,
            // "de" displays as "Deutsch" whatever the current language is.
            languages.forEach { tag ->
                val locale = Locale.forLanguageTag(tag)
                // The menu is closed before `onSelect` runs, so it does not stay open when the
                // selection causes a recomposition.
                DropdownMenuItem(
                    text = { Text(locale.getDisplayName(locale)) },
                    onClick = { open = false; onSelect(tag) },
                )
            }
        }
    }
}

@Composable
fun MsSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(checkedTrackColor = Ms.colors.accent, checkedThumbColor = Ms.colors.onAccent),
    )
}

// ── Buttons ───────────────────────────────────────────────────────────────────

/** Filled accent button; [loading] shows a spinner and blocks further taps. */
@Composable
fun MsPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    // `loading` disables the button even when `enabled` is true, which stops repeated taps while
    // work is in progress.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 50.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(Radii.button),
        colors = ButtonDefaults.buttonColors(containerColor = Ms.colors.accent, contentColor = Ms.colors.onAccent),
    ) {
        // While `loading`, the spinner takes the place of the icon. The spacer after it appears
        // only when a spinner or an icon precedes the text.
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Ms.colors.onAccent, strokeWidth = 2.dp)
        } else {
            icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(18.dp)) }
        }
        if (loading || icon != null) Spacer(Modifier.width(Spacing.s))
        Text(text, style = Ms.type.labelLarge)
    }
}

/** Outlined button in the accent, or the error colour when [isDestructive]. */
@Composable
fun MsSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    isDestructive: Boolean = false,
) {
    // The single `color` feeds `contentColor`, so the text and the icon switch to the error colour
    // together.
    val color = if (isDestructive) Ms.colors.error else Ms.colors.accent
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(Radii.button),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
    ) {
        // The spacer is added only together with an icon, so a text-only button has no leading
        // gap.
        icon?.let {
            Icon(it, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(Spacing.s))
        }
        Text(text, style = Ms.type.labelLarge)
    }
}

@Composable
fun PillButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    MsSecondaryButton(label, onClick, modifier)

enum class ButtonVariant { Primary, Secondary }

/**
 * Chooses between `MsPrimaryButton` and `MsSecondaryButton`, passing `trailing` as their `icon`.
 * Everything else keeps those functions' defaults.
 */
@Composable
fun MsButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    trailing: ImageVector? = null,
) = when (variant) {
    ButtonVariant.Primary -> MsPrimaryButton(text, onClick, modifier, icon = trailing)
    ButtonVariant.Secondary -> MsSecondaryButton(text, onClick, modifier, icon = trailing)
}

/** Borderless text button; [danger] uses the error colour. */
@Composable
fun MsGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
) {
    TextButton(onClick = onClick, modifier = modifier) {
        Text(text, style = Ms.type.labelLarge, color = if (danger) Ms.colors.error else Ms.colors.accent)
    }
}

/** Compact tonal button for row actions. */
@Composable
fun MsMiniButton(label: String, onClick: () -> Unit) {
    // At least 32.dp tall, with tighter padding than `MsPrimaryButton`, for use inside list rows.
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 32.dp),
        contentPadding = PaddingValues(horizontal = Spacing.m, vertical = Spacing.xs),
        shape = RoundedCornerShape(Radii.chip),
    ) {
        Text(label, style = Ms.type.labelMedium)
    }
}

@Composable
fun MsExtendedFab(onClick: () -> Unit, icon: @Composable () -> Unit, text: @Composable () -> Unit) {
    ExtendedFloatingActionButton(
        text = text,
        icon = icon,
        onClick = onClick,
        containerColor = Ms.colors.accent,
        contentColor = Ms.colors.onAccent,
    )
}

/** One entry of an [ActionSheet]. */
data class SheetAction(
    val icon: ImageVector,
    val label: String,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)

// ── Feedback / status ─────────────────────────────────────────────────────────

/** Tinted inline banner for [kind], with an optional action. */
@Composable
fun InfoBanner(
    message: String,
    modifier: Modifier = Modifier,
    kind: BannerKind = BannerKind.INFO,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    /**
     * Each kind picks one colour, used for the tint, the background wash and the action text, plus
     * an icon.
     */
    val (color, icon) = when (kind) {
        BannerKind.INFO -> Ms.colors.accent to Icons.Outlined.Info
        BannerKind.WARNING -> Ms.colors.warning to Icons.Outlined.WarningAmber
        BannerKind.ERROR -> Ms.colors.error to Icons.Outlined.ErrorOutline
        BannerKind.SUCCESS -> Ms.colors.success to Icons.Outlined.CheckCircle
    }
    /**
     * The background is the kind's colour at 12% alpha. It is clipped to the chip radius before
     * padding is applied, so the tinted area is rounded and includes the padding.
     */
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.chip))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = Spacing.m, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(message, style = Ms.type.bodyMedium, color = Ms.colors.textPrimary, modifier = Modifier.weight(1f))
        // The action appears only when both `actionLabel` and `onAction` are given. Either one
        // alone shows no button.
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) { Text(actionLabel, color = color, style = Ms.type.labelLarge) }
        }
    }
}

enum class MsStatusBannerTone { Info, Success }

/**
 * `Success` maps to `BannerKind.SUCCESS`, and every other tone maps to `BannerKind.INFO`.
 */
@Composable
fun MsStatusBanner(text: String, tone: MsStatusBannerTone, modifier: Modifier = Modifier) =
    InfoBanner(text, modifier, if (tone == MsStatusBannerTone.Success) BannerKind.SUCCESS else BannerKind.INFO)

/** Small rounded status label tinted with [color]. */
@Composable
fun StatusPill(label: String, color: Color, modifier: Modifier = Modifier) {
    // It is clipped to a circle before the 14% tint and the padding are applied, so the tinted
    // pill includes the padding.
    Text(
        label,
        style = Ms.type.labelSmall,
        color = color,
        maxLines = 1,
        modifier = modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = Spacing.s, vertical = 3.dp),
    )
}

/** Centred empty-content message with an optional icon and action. */
@Composable
fun EmptyState(
    title: String,
    body: String? = null,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier.fillMaxWidth().padding(Spacing.l),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon and its 10.dp gap are added only together, so a state without an icon starts
        // directly with the title.
        icon?.let {
            Icon(it, contentDescription = null, tint = Ms.colors.textTertiary, modifier = Modifier.size(40.dp))
            Spacer(Modifier.height(10.dp))
        }
        Text(title, style = Ms.type.titleMedium, color = Ms.colors.textPrimary, textAlign = TextAlign.Center)
        body?.let {
            Text(
                it,
                style = Ms.type.bodyMedium,
                color = Ms.colors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Like `InfoBanner`, the button appears only when both the label and the callback are
        // given.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(Spacing.m))
            MsPrimaryButton(actionLabel, onAction)
        }
    }
}

@Composable
fun MsEmptyState(title: String, body: String) = EmptyState(title, body)

/** Confirm / cancel dialog; [destructive] colours the confirm action as an error. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
) {
    // Tapping outside and tapping cancel both call `onDismiss`. Confirm only calls `onConfirm`, so
    // the dialog stays on screen until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = Ms.type.titleLarge) },
        text = { Text(body, style = Ms.type.bodyMedium) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmLabel, color = if (destructive) Ms.colors.error else Ms.colors.accent)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel), color = Ms.colors.accent) }
        },
        containerColor = Ms.colors.backgroundElevated,
        titleContentColor = Ms.colors.textPrimary,
        textContentColor = Ms.colors.textSecondary,
    )
}

/** Linear bar; a null [progress] runs indeterminate. */
@Composable
fun MsProgressBar(progress: Float?, modifier: Modifier = Modifier) {
    // One modifier, 6.dp tall and clipped round, serves both branches so the determinate and
    // indeterminate bars look the same size.
    val m = modifier.fillMaxWidth().height(6.dp).clip(CircleShape)
    if (progress == null) {
        LinearProgressIndicator(m, color = Ms.colors.accent, trackColor = Ms.colors.divider)
    } else {
        // `coerceIn` clamps the value, so 1.3f draws a full bar and -0.2f an empty one. A zero gap
        // and an empty stop indicator give one plain bar.
        LinearProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = m,
            color = Ms.colors.accent,
            trackColor = Ms.colors.divider,
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
    }
}

/** Circular progress around [content]; a null [progress] runs indeterminate. */
@Composable
fun ProgressRing(progress: Float?, size: Dp, strokeWidth: Dp, content: @Composable () -> Unit) {
    // `content` is composed after the indicator, so it is drawn on top of the ring, centred in it.
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        if (progress == null) {
            CircularProgressIndicator(Modifier.fillMaxSize(), Ms.colors.accent, strokeWidth, Ms.colors.divider)
        } else {
            CircularProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxSize(),
                color = Ms.colors.accent,
                strokeWidth = strokeWidth,
                trackColor = Ms.colors.divider,
                gapSize = 0.dp,
            )
        }
        content()
    }
}

/** Loading placeholder block; it pulses unless motion is reduced. */
@Composable
fun Skeleton(modifier: Modifier = Modifier, corner: Dp = Radii.chip) {
    // When `LocalReducedMotion.current` is true, the alpha stays at 0.7. Otherwise it swings
    // between 0.45 and 0.9, taking 800 ms each way.
    val alpha = if (LocalReducedMotion.current) {
        0.7f
    } else {
        rememberInfiniteTransition(label = "skeleton").animateFloat(
            initialValue = 0.45f,
            targetValue = 0.9f,
            animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
            label = "skeletonAlpha",
        ).value
    }
    // Clip, then alpha, then background: the block is rounded, and its pulse fades only this box's
    // divider-coloured fill.
    Box(modifier.clip(RoundedCornerShape(corner)).alpha(alpha).background(Ms.colors.divider))
}

// ── Misc ──────────────────────────────────────────────────────────────────────

/** Icon on a rounded tile tinted with [color]. */
@Composable
fun IconBadge(icon: ImageVector, color: Color, size: Dp = 40.dp) {
    // The corner radius and icon size scale with `size`. At the default 40.dp, the corners are
    // 11.2.dp and the icon is 22.dp.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.28f)).background(color.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(size * 0.55f))
    }
}

/** Square thumbnail, or an image glyph when there is no [bitmap]. */
@Composable
fun MsThumbTile(bitmap: ImageBitmap?) {
    Box(
        Modifier.size(48.dp).clip(RoundedCornerShape(Radii.chip)).background(Ms.colors.divider),
        contentAlignment = Alignment.Center,
    ) {
        // `ContentScale.Crop` fills the 48.dp square and trims whatever overflows, so bitmaps of
        // any shape fill the tile.
        if (bitmap != null) {
            Image(bitmap, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Icon(Icons.Outlined.Image, contentDescription = null, tint = Ms.colors.textTertiary)
        }
    }
}

@Composable
fun MsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // `fillMaxWidth` is appended to the caller's modifier, so the field always spans its parent. A
    // null `label`, `placeholder` or `leadingIcon` leaves that slot empty instead of showing an
    // empty composable.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = Ms.colors.textTertiary) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null) } },
        trailingIcon = trailingIcon,
        singleLine = singleLine,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        shape = RoundedCornerShape(Radii.input),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Ms.colors.accent,
            unfocusedBorderColor = Ms.colors.divider,
            focusedLabelColor = Ms.colors.accent,
            cursorColor = Ms.colors.accent,
        ),
    )
}

/** Text in [style]; [selectable] lets the user select and copy it. */
@Composable
fun MsText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    color: Color = Ms.colors.textPrimary,
    selectable: Boolean = false,
) {
    // When `selectable` is true, `modifier` goes on the `SelectionContainer` instead of the
    // `Text`, so the layout modifiers apply to the container.
    if (selectable) {
        SelectionContainer(modifier) { Text(text, style = style, color = color) }
    } else {
        Text(text, modifier, style = style, color = color)
    }
}
