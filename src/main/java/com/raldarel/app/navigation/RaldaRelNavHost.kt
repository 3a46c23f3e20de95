/*
 * Builds the app's navigation shell, with one NavHost that holds every route and a tab control
 * around it. Narrow windows get an animated bottom bar and windows 600 dp or wider get a side
 * rail, and either one appears only while the current route is in Routes.topLevel. Tab taps and
 * top-level pending routes go through navigateTab, so each tab keeps its own saved back stack.
 * Other pending routes use a plain navigate, but only after the graph has left onboarding. Remote
 * notices sit above the NavHost and take the top inset, and most feature screens sit inside
 * FeatureGate or VaultGate wrappers.
 */
package com.raldarel.app.navigation

import android.net.Uri
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.NavGraphBuilder
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.LocalReducedMotion
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.remoteconfig.FeatureGate
import com.raldarel.app.core.remoteconfig.RemoteNotices
import com.raldarel.app.core.remoteconfig.toolFeature
import com.raldarel.app.feature.downloads.ui.DownloadDetailsScreen
import com.raldarel.app.feature.downloads.ui.DownloadSettingsScreen
import com.raldarel.app.feature.downloads.ui.DownloadsScreen
import com.raldarel.app.feature.home.HomeScreen
import com.raldarel.app.feature.library.ui.AnalyticsScreen
import com.raldarel.app.feature.library.ui.CleanupScreen
import com.raldarel.app.feature.library.ui.DuplicatesScreen
import com.raldarel.app.feature.library.ui.FileDetailsScreen
import com.raldarel.app.feature.library.ui.LargeFilesScreen
import com.raldarel.app.feature.library.ui.LibraryScreen
import com.raldarel.app.feature.library.ui.MediaViewerScreen
import com.raldarel.app.feature.onboarding.OnboardingScreen
import com.raldarel.app.feature.recovery.ui.RecoverScreen
import com.raldarel.app.feature.recovery.ui.RecoveryHistoryScreen
import com.raldarel.app.feature.recovery.ui.RecoveryPreviewScreen
import com.raldarel.app.feature.recovery.ui.RecoveryResultsScreen
import com.raldarel.app.feature.recovery.ui.RecoveryScanScreen
import com.raldarel.app.feature.settings.ui.HistoryScreen
import com.raldarel.app.feature.settings.ui.SettingsPage
import com.raldarel.app.feature.settings.ui.SettingsScreen
import com.raldarel.app.feature.tools.ui.ToolScreen
import com.raldarel.app.feature.tools.ui.ToolsScreen
import com.raldarel.app.feature.vault.ui.BackupScreen
import com.raldarel.app.feature.vault.ui.RecoveryKeyGuideScreen
import com.raldarel.app.feature.vault.ui.RestoreScreen
import com.raldarel.app.feature.vault.ui.VaultDeletedScreen
import com.raldarel.app.feature.vault.ui.VaultGate
import com.raldarel.app.feature.vault.ui.VaultHomeScreen
import com.raldarel.app.feature.vault.ui.VaultSettingsScreen
import com.raldarel.app.feature.vault.ui.VaultViewerScreen
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The order here sets the order of items in both the bottom bar and the rail. Each route must
 * match a composable route in graph exactly, because selection compares the current route string
 * with tab.route.
 */
private val tabs = listOf(
    Tab("home", R.string.tab_home, Icons.Filled.Home, Icons.Outlined.Home),
    Tab("recover", R.string.tab_recover, Icons.Filled.Restore, Icons.Outlined.Restore),
    Tab("downloads", R.string.tab_downloads, Icons.Filled.CloudDownload, Icons.Outlined.CloudDownload),
    Tab("vault", R.string.tab_vault, Icons.Filled.Lock, Icons.Outlined.Lock),
    Tab("tools", R.string.tab_tools, Icons.Filled.Build, Icons.Outlined.Build),
)

val tabBarClearance = 24.dp

/**
 * Pops back to "home" without removing it and saves the popped stack, then restores any stack
 * saved earlier for the target. For example, going recover → recover/scan and then tapping
 * Downloads saves [recover, recover/scan]. Tapping Recover again brings back recover/scan instead
 * of a fresh recover screen. launchSingleTop stops a repeated tap on the current tab from stacking
 * a second copy.
 */
fun NavHostController.navigateTab(route: String) = navigate(route) {
    popUpTo("home") { saveState = true }
    launchSingleTop = true
    restoreState = true
}

@Composable
fun RaldaRelNavHost(
    startAtOnboarding: Boolean,
    pendingRoute: MutableStateFlow<String?>,
    pendingUrl: MutableStateFlow<String?>,
    onOnboardingFinished: () -> Unit,
) {
    val nav = rememberNavController()
    // Reading the back stack as state recomposes this function on every navigation, which keeps
    // route, showBar and the tab selection current.
    val backStack by nav.currentBackStackEntryAsState()
    // This is the destination's route pattern, such as "recover/results/{scanId}", not the
    // filled-in path, so membership checks compare against patterns.
    val route = backStack?.destination?.route
    // Converts the container width from pixels to dp. For example, 1080 px at density 2.625 is
    // about 411 dp, which is below 600 dp, so the bottom bar is used.
    val wide = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp() } >= 600.dp
    val showBar = route in Routes.topLevel
    val reduced = LocalReducedMotion.current

    val pending by pendingRoute.collectAsState()
    // Keyed on both values, so a route that arrives during onboarding waits here until the
    // destination changes to something else, such as home.
    LaunchedEffect(pending, route) {
        val p = pending ?: return@LaunchedEffect
        // A null route means the graph has no destination yet. Onboarding is skipped so a pending
        // route cannot jump past it.
        if (route != null && route != "onboarding") {
            // Cleared before navigating, because the navigation changes route and restarts this
            // effect, and a value left in place would navigate a second time.
            pendingRoute.value = null
            if (p in Routes.topLevel) nav.navigateTab(p) else nav.navigate(p)
        }
    }

    Row(modifier = Modifier.fillMaxSize().background(Ms.colors.background)) {
        // The rail is placed to the left of the content column, and only on wide windows at a
        // top-level route.
        if (wide && showBar) SideRail(route) { nav.navigateTab(it) }
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // App-wide remote notices above every screen; they take the top inset from the screens.
            val top = WindowInsets.safeDrawing.only(WindowInsetsSides.Top)
            // The notices are padded by the top safe-drawing inset, and consumeWindowInsets on the
            // NavHost then stops screens below from applying the same inset again.
            RemoteNotices(Modifier.windowInsetsPadding(top).padding(horizontal = Spacing.gutter))
            // With reduced motion, every transition becomes a zero-length fade. Otherwise a pushed
            // screen starts offset by a sixth of its width (for example 180 px of 1080 px) and
            // fades in over 280 ms, and a popped screen slides out the same way over 260 ms.
            NavHost(
                navController = nav,
                startDestination = if (startAtOnboarding) "onboarding" else "home",
                modifier = Modifier.weight(1f).consumeWindowInsets(top),
                enterTransition = {
                    if (reduced) fadeIn(tween(0)) else slideInHorizontally(tween(280)) { it / 6 } + fadeIn(tween(280))
                },
                exitTransition = { fadeOut(tween(if (reduced) 0 else 200)) },
                popEnterTransition = { fadeIn(tween(if (reduced) 0 else 240)) },
                popExitTransition = {
                    if (reduced) fadeOut(tween(0)) else slideOutHorizontally(tween(260)) { it / 6 } + fadeOut(tween(260))
                },
            ) {
                graph(nav, pendingUrl, onOnboardingFinished)
            }
            // Bottom tab bar — phones/narrow only; wide uses the side rail above.
            if (!wide) {
                // The bar slides in by its own full height and fades in over 200 ms, and leaves
                // over 180 ms. It animates the same way whatever the reduced-motion setting.
                androidx.compose.animation.AnimatedVisibility(
                    visible = showBar,
                    enter = slideInVertically(tween(200)) { it } + fadeIn(tween(200)),
                    exit = slideOutVertically(tween(180)) { it } + fadeOut(tween(180)),
                ) { BottomTabBar(route) { nav.navigateTab(it) } }
            }
        }
    }
}

private fun NavGraphBuilder.graph(
    nav: NavHostController,
    pendingUrl: MutableStateFlow<String?>,
    onOnboardingFinished: () -> Unit,
) {
    // back pops one entry and go pushes a route with no tab options. Screens get these shared
    // lambdas, and only the calls that need popUpTo or tab behaviour build their own.
    val back: () -> Unit = { nav.popBackStack() }
    val go: (String) -> Unit = { nav.navigate(it) }
    composable("onboarding") {
        OnboardingScreen({
            onOnboardingFinished()
            // Removing onboarding as part of this call makes home the root, so pressing back from
            // home cannot return to onboarding.
            nav.navigate("home") { popUpTo("onboarding") { inclusive = true } }
        })
    }
    // Home receives both go, for pushing routes, and navigateTab, so its links into tabs keep the
    // saved tab stacks.
    composable("home") { HomeScreen(go, { nav.navigateTab(it) }) }
    composable("recover") {
        // Root tabs pass null as the gate's second argument, while nested routes further down pass
        // back.
        FeatureGate("feature_recovery_enabled", null) { RecoverScreen(go) }
    }
    composable("downloads") {
        FeatureGate("feature_downloads_enabled", null) { DownloadsScreen(go, pendingUrl) }
    }
    composable("tools") { ToolsScreen(go) }
    // The vault root passes null as the album and back, while the album route below passes its
    // albumId and back.
    composable("vault") { VaultGate(go, null) { VaultHomeScreen(null, go, null) } }
    composable("recover/scan") {
        FeatureGate("feature_recovery_enabled", back) {
            // popUpTo("recover") without inclusive removes recover/scan when results open. The
            // stack becomes recover → results, so back from results skips the scan screen.
            RecoveryScanScreen(back, { scanId -> nav.navigate(Routes.recoverResults(scanId)) { popUpTo("recover") } })
        }
    }
    composable(
        "recover/results/{scanId}",
        arguments = listOf(navArgument("scanId") { type = NavType.StringType }),
    ) { RecoveryResultsScreen(it.arguments?.getString("scanId")!!, back, go) }
    composable(
        "recover/preview/{resultId}",
        arguments = listOf(navArgument("resultId") { type = NavType.LongType }),
    ) { RecoveryPreviewScreen(it.arguments!!.getLong("resultId"), back) }
    composable("recover/history") { RecoveryHistoryScreen(back, go) }
    composable("downloads/settings") { DownloadSettingsScreen(back) }
    composable("downloads/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { DownloadDetailsScreen(it.arguments?.getString("id")!!, back, go) }
    composable("vault/album/{albumId}", arguments = listOf(navArgument("albumId") { type = NavType.StringType })) {
        VaultGate(go, back) { VaultHomeScreen(it.arguments?.getString("albumId"), go, back) }
    }
    composable("vault/view/{itemId}", arguments = listOf(navArgument("itemId") { type = NavType.StringType })) {
        VaultGate(go, back) { VaultViewerScreen(it.arguments?.getString("itemId")!!, back) }
    }
    composable("vault/settings") { VaultGate(go, back) { VaultSettingsScreen(back, go) } }
    composable("vault/backup") { VaultGate(go, back) { BackupScreen(back) } }
    composable("vault/restore") { VaultGate(go, back) { RestoreScreen(back) } }
    composable("vault/deleted") { VaultGate(go, back) { VaultDeletedScreen(back) } }
    // This is the only vault/ route here that is not wrapped in VaultGate.
    composable("vault/guide") { RecoveryKeyGuideScreen(back) }
    // A bare "library" with no query, or one with tab left out, gives "all". The elvis operator
    // repeats the same default.
    composable(
        "library?tab={tab}",
        arguments = listOf(navArgument("tab") { type = NavType.StringType; defaultValue = "all" }),
    ) { FeatureGate("feature_media_library_enabled", back) { LibraryScreen(it.arguments?.getString("tab") ?: "all", back, go) } }
    // The uri value goes inside a query string, so callers have to URL-encode it. An unescaped &
    // or ? in it would split or cut the arguments. A missing mime becomes an empty string.
    composable(
        "media/view?uri={uri}&mime={mime}",
        arguments = listOf(navArgument("uri") { type = NavType.StringType }, navArgument("mime") { type = NavType.StringType }),
    ) {
        MediaViewerScreen(
            Uri.parse(it.arguments?.getString("uri")),
            it.arguments?.getString("mime") ?: "",
            back,
            go,
        )
    }
    composable(
        "media/details?uri={uri}&mime={mime}",
        arguments = listOf(navArgument("uri") { type = NavType.StringType }, navArgument("mime") { type = NavType.StringType }),
    ) {
        FileDetailsScreen(Uri.parse(it.arguments?.getString("uri")), it.arguments?.getString("mime") ?: "", back, go)
    }
    composable(
        "library/duplicates?mode={mode}",
        arguments = listOf(navArgument("mode") { type = NavType.StringType; defaultValue = "exact" }),
    ) {
        val mode = it.arguments?.getString("mode") ?: "exact"
        // The mode picks which remote flag guards the screen. "similar" checks the similar-photos
        // flag, and any other value, including the default "exact", checks the duplicate-finder
        // flag.
        val gate = if (mode == "similar") "feature_similar_photos_enabled" else "feature_duplicate_finder_enabled"
        FeatureGate(gate, back) { DuplicatesScreen(mode, back, go) }
    }
    composable("library/large") { FeatureGate("feature_storage_analytics_enabled", back) { LargeFilesScreen(back, go) } }
    composable("library/analytics") { FeatureGate("feature_storage_analytics_enabled", back) { AnalyticsScreen(back, go) } }
    // Unlike large files and analytics, cleanup is not wrapped in a FeatureGate.
    composable("library/cleanup") { CleanupScreen(back, go) }
    composable(
        "tools/{tool}?uri={uri}",
        arguments = listOf(navArgument("tool") { type = NavType.StringType }, navArgument("uri") { type = NavType.StringType; nullable = true; defaultValue = null }),
    ) {
        val tool = it.arguments?.getString("tool")!!
        // The flag key comes from the tool name through toolFeature, so each tool can be switched
        // on or off by itself. The uri is only parsed once the gate renders its content.
        FeatureGate(toolFeature(tool), back) {
            val uri = it.arguments?.getString("uri")?.let { s -> Uri.parse(s) }
            ToolScreen(tool, uri, back, go)
        }
    }
    composable("settings") { SettingsScreen(back, go) }
    // One composable serves every settings sub-page, and the page segment is passed through as it
    // stands.
    composable("settings/{page}", arguments = listOf(navArgument("page") { type = NavType.StringType })) { SettingsPage(it.arguments?.getString("page")!!, back, go) }
    composable("history") { HistoryScreen(back) }
}

/**
 * In dark themes the bar is fully opaque, and in light themes it uses 0.98 alpha. The 0.5 dp box
 * above the items draws a divider line.
 */
@Composable
private fun BottomTabBar(current: String?, onSelect: (String) -> Unit) {
    val c = Ms.colors
    Column(modifier = Modifier.fillMaxWidth().background(c.backgroundElevated.copy(alpha = if (c.isDark) 1f else 0.98f))) {
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(c.divider))
        // Padding by the navigation-bar inset keeps the tab items above the system navigation or
        // gesture area.
        Row(
            modifier = Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars).padding(top = 6.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            tabs.forEach { tab ->
                val selected = current == tab.route
                val tint = if (selected) c.accent else c.textSecondary
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(role = Role.Tab) { onSelect(tab.route) }
                        .semantics { this.selected = selected }
                        .padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The selected tab shows the first icon of its Tab and every other tab shows
                    // the second one.
                    Icon(if (selected) tab.icon else tab.iconIdle, contentDescription = null, modifier = Modifier.size(24.dp), tint = tint)
                    Spacer(Modifier.height(2.dp))
                    Text(stringResource(tab.label), style = Ms.type.labelSmall, color = tint, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * Material's NavigationRail draws the wide-window version. Here the first icon is always shown,
 * and the indicator behind the selected item is the accent colour at 12% alpha.
 */
@Composable
private fun SideRail(current: String?, onSelect: (String) -> Unit) {
    NavigationRail(modifier = Modifier.fillMaxHeight(), containerColor = Ms.colors.backgroundElevated) {
        tabs.forEach { tab ->
            val selected = current == tab.route
            NavigationRailItem(
                selected = selected,
                onClick = { onSelect(tab.route) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(stringResource(tab.label)) },
                colors = NavigationRailItemDefaults.colors(
                    selectedIconColor = Ms.colors.accent,
                    selectedTextColor = Ms.colors.accent,
                    indicatorColor = Ms.colors.accent.copy(alpha = 0.12f),
                ),
            )
        }
    }
}
