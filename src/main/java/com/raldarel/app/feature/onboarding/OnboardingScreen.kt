/*
 * Runs a swipeable onboarding flow over the Page enum entries, with a brand header, a pager of
 * illustrated pages, position dots and a primary button that either advances or finishes. The
 * pager's currentPage drives the rest: it decides whether Skip, the notification button and the
 * finishing label appear, which dot is wide, and what the button announces to accessibility
 * services. Skip and the final button share one finish lambda, which runs finishOnboarding with
 * the container's settings in a coroutine tied to this composition. Each page renders
 * OnboardingPage, which places an Illustration built from the local Card and shared Badge
 * composables above its title and body text.
 */
package com.raldarel.app.feature.onboarding

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.BrandMark
import com.raldarel.app.core.designsystem.RaldaRelTheme
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.designsystem.ThemeMode
import com.raldarel.app.core.permissions.MediaAccess
import kotlinx.coroutines.launch

/** The app's brand mark at the given size. */
@Composable
fun AppMark(size: Dp = 72.dp) = BrandMark(size = size)

/**
 * onFinished is never called here directly; it is handed to finishOnboarding inside a launched
 * coroutine, so whether and when it runs is up to that function.
 */
@Composable
fun OnboardingScreen(onFinished: () -> Unit) {
    val pages = Page.entries
    // The page count lambda reads pages.size, so the pager, the dots and the meaning of last all
    // follow the number of Page entries.
    val pager = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    val settings = LocalAppContainer.current.settings
    // The scope comes from rememberCoroutineScope, so a finish coroutine still running when this
    // screen leaves composition is cancelled with it.
    val finish: () -> Unit = { scope.launch { finishOnboarding(settings, onFinished) } }

    // Requests the notification permission; `notifAsked` flips the button to its "done" state.
    var notifAsked by remember { mutableStateOf(false) }
    // The callback ignores the returned grant map and sets notifAsked whatever the user chose, so
    // the button turns to its done label after a denial too.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { notifAsked = true }
    // Recomputed on each recomposition; with three pages lastIndex is 2, so last is true only
    // while index 2 is the current page.
    val last = pager.currentPage == pages.lastIndex

    // Background is applied before safeDrawingPadding, so the colour fills behind the system bars
    // while the content is inset from them.
    Column(
        Modifier
            .fillMaxSize()
            .background(Ms.colors.background)
            .safeDrawingPadding(),
    ) {
        // Brand strip top-left (logo + name); "Skip" is hidden on the last page.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Spacing.gutter, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandMark(size = 28.dp)
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the name all width left in the row, which pushes the Skip button to
            // the right edge.
            Text(stringResource(R.string.app_name), style = Ms.type.titleMedium, color = Ms.colors.textPrimary, modifier = Modifier.weight(1f))
            if (!last) {
                TextButton(onClick = finish) { Text(stringResource(R.string.onb_skip), color = Ms.colors.textTertiary) }
            }
        }

        // Weight 1f hands the pager whatever height the header, dots and buttons leave, which
        // keeps those controls at the bottom.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { index ->
            OnboardingPage(pages[index])
        }

        // Page dots: the current page is a wider accent capsule.
        Row(
            Modifier.fillMaxWidth().padding(vertical = Spacing.m),
            horizontalArrangement = Arrangement.Center,
        ) {
            // Dot i is 18dp wide when i equals currentPage and 6dp otherwise; the 3dp padding on
            // every side leaves 6dp between neighbours.
            repeat(pages.size) { i ->
                val isCurrent = i == pager.currentPage
                Box(
                    Modifier
                        .padding(3.dp)
                        .size(width = if (isCurrent) 18.dp else 6.dp, height = 6.dp)
                        .clip(CircleShape)
                        .background(if (isCurrent) Ms.colors.accent else Ms.colors.divider),
                )
            }
        }

        // The notification permission button shows only on the last page, API 33+.
        if (last && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission array comes from MediaAccess.notificationPermissions(); the SDK check
            // above keeps this launch off devices below API 33.
            TextButton(
                onClick = { notifLauncher.launch(MediaAccess.notificationPermissions()) },
                enabled = !notifAsked,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text(stringResource(if (notifAsked) R.string.onb_perm_notif_done else R.string.onb_perm_notif_allow)) }
        }

        // Page numbers are one-based: on the first of three pages currentPage is 0, so the string
        // receives 1 and 3. It is resolved here because stringResource is composable and cannot be
        // called inside the semantics lambda.
        val pageDesc = stringResource(R.string.onb_page_of, pager.currentPage + 1, pages.size)
        // Off the last page the click animates to currentPage + 1, which is at most lastIndex
        // because this branch never runs on the last page; on the last page it runs finish.
        // fillMaxWidth followed by widthIn caps the button at 520dp on wide screens.
        MsPrimaryButton(
            text = stringResource(if (last) R.string.onb_get_started else R.string.action_continue),
            onClick = {
                if (last) finish() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 520.dp)
                .padding(horizontal = Spacing.gutter)
                .padding(bottom = Spacing.m)
                .semantics { contentDescription = pageDesc },
        )
    }
}

@Composable
private fun OnboardingPage(page: Page) {
    // verticalScroll lets a page whose illustration and text are taller than the pager area scroll
    // instead of being clipped.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.xl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Illustration(page = page)
        Spacer(Modifier.height(Spacing.xl))
        Text(stringResource(page.title), style = Ms.type.headlineLarge, color = Ms.colors.textPrimary, textAlign = TextAlign.Center)
        Spacer(Modifier.height(Spacing.s))
        Text(
            stringResource(page.body),
            style = Ms.type.bodyLarge,
            color = Ms.colors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 360.dp),
        )
        // The Protect page adds a note about permissions.
        if (page == Page.PROTECT) {
            // Only PROTECT gets this extra note, placed Spacing.m below its body text and capped
            // at the same 360dp width.
            Spacer(Modifier.height(Spacing.m))
            Text(
                stringResource(R.string.onb2_permissions_note),
                style = Ms.type.bodySmall,
                color = Ms.colors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 360.dp),
            )
        }
    }
}

/**
 * A small vector illustration composed per page, built from rounded cards, a soft accent glow
 * and a badge.
 */
@Composable
private fun Illustration(page: Page) {
    val c = Ms.colors
    // Every child is centred in this 240 by 200dp box, so each offset below is measured from the
    // centre of the scene.
    Box(Modifier.size(240.dp, 200.dp), contentAlignment = Alignment.Center) {
        // A soft glow behind the scene.
        Box(Modifier.size(200.dp).clip(CircleShape).background(c.accent.copy(alpha = 0.06f)))

        // Declared inside the Box so it can read c directly; each card starts centred, then is
        // shifted by its offset and tilted about its own centre.
        @Composable
        fun Card(tint: Color, rotation: Float, offsetX: Dp, offsetY: Dp) {
            // The shadow is drawn before the clip with clip = false, so it falls outside the
            // rounded shape; in dark theme its elevation is 0dp.
            Box(
                Modifier
                    .offset(offsetX, offsetY)
                    .rotate(rotation)
                    .size(96.dp, 112.dp)
                    .shadow(if (c.isDark) 0.dp else 6.dp, RoundedCornerShape(18.dp), clip = false, ambientColor = Color(0x14141821), spotColor = Color(0x14141821))
                    .clip(RoundedCornerShape(18.dp))
                    .background(c.card)
                    .border(1.dp, c.divider, RoundedCornerShape(18.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Abstract thumbnail block + a faint text line.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(tint.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Image, null, tint = tint, modifier = Modifier.size(28.dp))
                }
                // BottomStart puts this line at the card's lower left inside the 8dp padding, at
                // 70% of the inner width.
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth(0.7f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(c.divider),
                )
            }
        }

        when (page) {
            // Recover: three thumbnails + a restore badge.
            Page.RECOVER -> {
                // The untilted centre card is emitted last so it draws on top, because a Box
                // stacks later children above earlier ones.
                Card(c.lavender, rotation = -10f, offsetX = (-44).dp, offsetY = 6.dp)
                Card(c.success, rotation = 9f, offsetX = 44.dp, offsetY = 6.dp)
                Card(c.accent, rotation = 0f, offsetX = 0.dp, offsetY = (-6).dp)
                // The badge comes after all cards so it sits above them, shifted 40dp right and
                // 52dp down from centre.
                Badge(Icons.Filled.Restore, c.accent, Modifier.offset(40.dp, 52.dp))
            }
            // Download: a wide video thumbnail + a download arrow badge.
            Page.DOWNLOAD -> {
                // The inner 126dp panel inside this 150dp frame leaves 12dp on each side, since
                // (150 - 126) / 2 = 12.
                Box(
                    Modifier
                        .size(150.dp, 112.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(c.card)
                        .border(1.dp, c.divider, RoundedCornerShape(18.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier.size(126.dp, 72.dp).clip(RoundedCornerShape(12.dp)).background(c.accent.copy(alpha = 0.14f)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.PlayArrow, null, tint = c.accent, modifier = Modifier.size(32.dp)) }
                }
                Badge(Icons.Filled.ArrowDownward, c.accent, Modifier.offset(56.dp, 46.dp))
            }
            // Protect: two cards + a larger lock badge.
            Page.PROTECT -> {
                // The two cards tilt ±6 degrees and sit 36dp apart horizontally, so they overlap
                // near the middle.
                Card(c.accent, rotation = -6f, offsetX = (-18).dp, offsetY = 4.dp)
                Card(c.lavender, rotation = 6f, offsetX = 18.dp, offsetY = 0.dp)
                // The lock takes c.security in dark theme and c.accent in light, and at 52dp it is
                // larger than the 44dp default badge.
                Badge(Icons.Filled.Lock, if (c.isDark) c.security else c.accent, Modifier.offset(0.dp, 50.dp), size = 52.dp)
            }
        }
    }
}

/**
 * The 3dp border in the screen background colour rings the tinted circle and sets it apart from
 * the cards underneath. The icon is half the badge size: 22dp at the default 44dp, 26dp for the
 * 52dp lock.
 */
@Composable
private fun Badge(icon: ImageVector, tint: Color, modifier: Modifier, size: Dp = 44.dp) {
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(tint)
            .border(3.dp, Ms.colors.background, CircleShape),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, tint = Color.White, modifier = Modifier.size(size * 0.5f)) }
}

/**
 * Each preview wraps Illustration in RaldaRelTheme so that Ms.colors resolves; the 160dp preview
 * width is narrower than the 240dp illustration box.
 */
@Preview(showBackground = true, name = "3 · Page illustrations · light", widthDp = 160)
@Composable
private fun PreviewIllustrationsLight() = RaldaRelTheme(ThemeMode.LIGHT) { Illustration(Page.RECOVER) }

@Preview(showBackground = true, name = "3 · Page illustrations · dark", widthDp = 160, backgroundColor = 0xFF161410)
@Composable
private fun PreviewIllustrationsDark() = RaldaRelTheme(ThemeMode.DARK) { Illustration(Page.DOWNLOAD) }
