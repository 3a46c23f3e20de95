/*
 * Shared Compose building blocks for pickers, summary cards, action sheets, loading and error
 * states, titles and the brand mark, all styled through Ms.colors, Ms.type, Spacing and Radii.
 * Each composable holds no state of its own beyond animation and sheet state; it renders its
 * arguments and reports taps through callbacks such as onSelect, onClick, onAction and onDismiss.
 * SegmentedControl keeps a sliding pill under the selected option in step with the row of
 * equal-width tap targets drawn over it. ActionSheet splits the actions it gets into ordinary and
 * destructive groups and calls onDismiss before running any chosen action.
 */
package com.raldarel.app.core.designsystem

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters

/** Segmented picker over a labelled option list. */
@Composable
fun <T> SegmentedControl(
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Ms.colors
    val shape = RoundedCornerShape(10.dp)
    // indexOf returns -1 when selected is not in options, and coerceAtLeast(0) then parks the pill
    // under the first segment. For example, options [A, B, C] with selected D gives index 0, yet
    // no segment reports itself as selected, because isSelected compares by equality.
    val selectedIndex = options.indexOf(selected).coerceAtLeast(0)
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(36.dp)
            .clip(shape)
            .background(if (colors.isDark) colors.backgroundElevated else Color(0xFFEEF0F4))
            .padding(2.dp),
    ) {
        // maxWidth is measured inside the 2dp padding, so every segment gets an equal share. For
        // example, 300dp of inner width with 3 options gives 100dp segments, and selecting index 2
        // targets an offset of 200dp.
        val segmentWidth = maxWidth / options.size
        // With reduced motion the tween duration is 0, so the pill jumps to the new segment
        // instead of sliding for 200ms.
        val reducedMotion = LocalReducedMotion.current
        // The animated State is read inside the offset lambda rather than here, so each animation
        // frame only re-places the pill and does not recompose this block.
        val indicatorOffsetDp = animateDpAsState(
            targetValue = segmentWidth * selectedIndex,
            animationSpec = tween(if (reducedMotion) 0 else 200),
            label = "seg",
        )
        // Sliding selected "pill".
        Box(
            Modifier
                .offset { IntOffset(indicatorOffsetDp.value.roundToPx(), 0) }
                .width(segmentWidth)
                .fillMaxHeight()
                .shadow(if (colors.isDark) 0.dp else 1.dp, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp))
                .background(if (colors.isDark) colors.card else Color.White),
        )
        // The Row is emitted after the pill Box, so the labels draw on top of it. Its weight(1f)
        // children split the same width that segmentWidth divides, which keeps each label centred
        // over its pill position.
        Row(Modifier.fillMaxWidth().fillMaxHeight()) {
            options.forEach { option ->
                val isSelected = option == selected
                // Role.Tab and the selected semantics let accessibility services announce each
                // segment as a tab with its state. Tapping calls onSelect even when the option is
                // already selected.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Tab) { onSelect(option) }
                        .semantics { this.selected = isSelected },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label lambda is composable and is invoked once per option on each
                    // composition of the row.
                    Text(
                        text = label(option),
                        color = if (isSelected) colors.textPrimary else colors.textSecondary,
                        style = Ms.type.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** Storage usage card: title with percentage, a progress bar, used/free labels and an optional caption. */
@Composable
fun StorageSummary(
    usedLabel: String,
    freeLabel: String,
    fraction: Float,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    caption: String? = null,
) {
    MsCard(
        modifier.fillMaxWidth(),
        Radii.secondaryCard,
        onClick,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = Ms.type.titleMedium, color = Ms.colors.textPrimary, modifier = Modifier.weight(1f))
            // The same fraction feeds both the percentage text and MsProgressBar below, so the
            // number and the bar always agree.
            Text(Formatters.percent(fraction), style = Ms.type.bodyMedium, color = Ms.colors.textSecondary)
        }
        Spacer(Modifier.height(12.dp))
        MsProgressBar(fraction)
        Spacer(Modifier.height(10.dp))
        // Top alignment keeps the two labels level at their first line if either one wraps.
        // weight(1f) on the used label pushes the free label to the trailing edge.
        Row(verticalAlignment = Alignment.Top) {
            Text(usedLabel, style = Ms.type.bodySmall, color = Ms.colors.textSecondary, modifier = Modifier.weight(1f))
            Text(freeLabel, style = Ms.type.bodySmall, color = Ms.colors.textSecondary)
        }
        // The caption row exists only when caption is non-null. Its 0.8 alpha dims it below the
        // used and free labels.
        caption?.let {
            Text(
                it,
                style = Ms.type.labelSmall,
                color = Ms.colors.textSecondary.copy(alpha = 0.8f),
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/** Bottom sheet of actions over an optional context title; destructive actions get their own group. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionSheet(
    title: String?,
    subtitle: String? = null,
    actions: List<SheetAction>,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open fully instead of stopping at a half-height
    // state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Ms.colors.backgroundElevated,
        shape = RoundedCornerShape(topStart = Radii.sheet, topEnd = Radii.sheet),
    ) {
        // navigationBarsPadding keeps the last action row above the system navigation bar, and
        // Spacing.m adds space under it.
        Column(
            Modifier
                .padding(horizontal = Spacing.gutter)
                .navigationBarsPadding()
                .padding(bottom = Spacing.m),
        ) {
            title?.let {
                Text(it, style = Ms.type.titleMedium, color = Ms.colors.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            subtitle?.let { Text(it, style = Ms.type.bodySmall, color = Ms.colors.textSecondary) }
            Spacer(Modifier.height(12.dp))
            // Both filters keep the original order within each group, and destructive actions
            // always move below the others. For example, [Share, Delete, Rename] becomes normal
            // [Share, Rename] and destructive [Delete].
            val normal = actions.filter { !it.destructive }
            val destructive = actions.filter { it.destructive }
            // The ordinary group is composed unconditionally, even when every action is
            // destructive and normal is empty.
            GroupedSection(
                null,
                rows = normal.map { action ->
                    {
                        // onDismiss runs before the action's own handler, so the caller's
                        // dismissal logic is applied first. Any follow-up the action starts, such
                        // as navigation, happens after the sheet has been asked to close.
                        MsRow(
                            title = action.label,
                            icon = action.icon,
                            onClick = { onDismiss(); action.onClick() },
                            showChevron = false,
                        )
                    }
                },
            )
            // The second group and its 12dp spacer appear only when at least one destructive
            // action exists.
            if (destructive.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                GroupedSection(
                    null,
                    rows = destructive.map { action ->
                        {
                            MsRow(
                                title = action.label,
                                icon = action.icon,
                                showChevron = false,
                                destructive = true,
                                onClick = { onDismiss(); action.onClick() },
                            )
                        }
                    },
                )
            }
        }
    }
}

/** Centered accent `CircularProgressIndicator`. */
@Composable
fun LoadingIndicator(
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    // fillMaxWidth together with CenterHorizontally centres the spinner across the available
    // width. Arrangement.Top keeps it near the top instead of centring it vertically.
    Column(
        modifier.fillMaxWidth().padding(Spacing.l),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = Ms.colors.accent,
            strokeWidth = 2.5.dp,
        )
        // The 10dp gap and the label are added only when a label is given, so a bare spinner has
        // no trailing space.
        if (label != null) {
            Spacer(Modifier.height(10.dp))
            Text(label, style = Ms.type.bodySmall, color = Ms.colors.textSecondary)
        }
    }
}

/** Inline error block with an optional action button. */
@Composable
fun ErrorState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier.fillMaxWidth().padding(Spacing.l),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has a null contentDescription, so accessibility services skip it. The title and
        // message carry the meaning.
        Icon(
            imageVector = Icons.Filled.ErrorOutline,
            contentDescription = null,
            tint = Ms.colors.error,
            modifier = Modifier.size(36.dp),
        )
        Spacer(Modifier.height(10.dp))
        Text(title, style = Ms.type.titleMedium, color = Ms.colors.textPrimary, textAlign = TextAlign.Center)
        Text(
            message,
            style = Ms.type.bodyMedium,
            color = Ms.colors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp),
        )
        // The button needs both actionLabel and onAction, and if either one is null no button and
        // no extra spacing is shown.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(Spacing.m))
            MsSecondaryButton(text = actionLabel, onClick = onAction)
        }
    }
}

/** Large top-of-screen title, marked as a heading for accessibility. */
@Composable
fun LargeTitle(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
) {
    Column(
        modifier.fillMaxWidth().padding(top = 4.dp, bottom = Spacing.m),
    ) {
        // heading() semantics lets screen-reader users jump to this title by heading navigation.
        // The subtitle carries no such marking.
        Text(
            title,
            style = Ms.type.headlineLarge,
            color = Ms.colors.textPrimary,
            modifier = Modifier.semantics { heading() },
        )
        subtitle?.let {
            Text(it, style = Ms.type.bodyMedium, color = Ms.colors.textSecondary, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/** The brand mark: accent rounded tile with the glyph. */
@Composable
fun BrandMark(
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
) {
    // The corner radius and the glyph both scale with size. At the default 32dp the radius is 32 ×
    // 0.28 = 8.96dp and the glyph is 32 × 0.62 = 19.84dp, which leaves about 6dp of accent on each
    // side.
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.28f))
            .background(Ms.colors.accent),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is marked as decorative with a null contentDescription, so the mark adds
        // nothing to the accessibility tree.
        Image(
            painter = painterResource(R.drawable.ic_brand_glyph),
            contentDescription = null,
            modifier = Modifier.size(size * 0.62f),
        )
    }
}

/** A subtle in-form subhead (`titleSmall`, secondary color) for field labels and stat captions. */
@Composable
fun SubtleHeader(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The padding is appended after the caller's modifier, so anything the caller sets applies
    // outside it. There is Spacing.l of space above the text and Spacing.s below it.
    Text(
        text,
        style = Ms.type.titleSmall,
        color = Ms.colors.textSecondary,
        modifier = modifier.padding(top = Spacing.l, bottom = Spacing.s),
    )
}
