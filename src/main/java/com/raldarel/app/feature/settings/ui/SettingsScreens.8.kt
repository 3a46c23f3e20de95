package com.raldarel.app.feature.settings.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.app.core.ui.openAppSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Permissões + Notificações. */
@Composable
fun NotificationsPage(
    s: State<AppSettings>,
    c: AppContainer,
    onBack: () -> Unit,
    onRouteModal: (ModalRoute) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // This is computed once and kept across recompositions. After that it is refreshed only by the
    // permission launcher's callback.
    var granted by remember { mutableStateOf(MediaAccess.state(ctx).all) }
    // This starts false and stays false until the first sync status arrives, so the push switch
    // briefly shows off even when push is enabled.
    var pushEnabled by remember { mutableStateOf(false) }
    // "idle" is shown until the registrar's lifecycle flow emits its first value.
    val pushState by c.pushRegistrar().lifecycleState.collectAsState("idle")

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The callback ignores the result map and re-reads MediaAccess.state, so granted turns
        // true only when every permission in that state is held, not just the ones requested.
        granted = MediaAccess.state(ctx).all
    }

    LaunchedEffect(c) {
        // Only the first emission is read. Later changes to pushEnabled from elsewhere are not
        // picked up while this page is shown.
        pushEnabled = c.syncStatusUseCase().first().pushEnabled
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopBarWithBack(title = stringResource(R.string.settings_group_permissions), onBack = onBack)
        Spacer(modifier = Modifier.height(0.5.dp).fillMaxWidth().background(MsPalette.rowHairline))
        Column(Modifier.weight(1f).fillMaxSize()) {
            // The Scaffold's padding is applied before the scroll modifier, so the scrolling
            // content stays inside the insets.
            Scaffold { pad: PaddingValues ->
                Column(
                    modifier = Modifier
                        .padding(pad)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = Spacing.gutter),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Faixa de alerta quando a permissão de notificações foi negada.
                    if (!granted) {
                        InfoBanner(
                            message = stringResource(R.string.notif_permission_off),
                            kind = BannerKind.WARNING,
                            actionLabel = stringResource(R.string.action_allow),
                            onAction = {
                                if (Build.VERSION.SDK_INT >= 33) {
                                    // The runtime request is launched only on SDK 33 and up; older
                                    // versions are sent to the app's system settings page instead.
                                    launcher.launch(MediaAccess.notificationPermissions())
                                } else openAppSettings(ctx)
                            },
                        )
                    }

                    GroupedSection(
                        null,
                        footer = stringResource(R.string.notif_privacy_footer),
                        rows = listOf(
                            {
                                MsRow(
                                    title = stringResource(R.string.dl_notifications),
                                    showChevron = false,
                                    trailing = {
                                        Switch(
                                            checked = s.value.downloadNotifications,
                                            onCheckedChange = { v ->
                                                scope.launch {
                                                    // There is no local copy for this switch; it changes
                                                    // only when s delivers the updated settings.
                                                    c.updateSettingsUseCase {
                                                        it.copy(downloadNotifications = v)
                                                    }
                                                }
                                            },
                                        )
                                    },
                                )
                            },
                            {
                                MsRow(
                                    title = stringResource(R.string.notif_tools),
                                    showChevron = false,
                                    trailing = {
                                        Switch(
                                            checked = s.value.toolNotifications,
                                            onCheckedChange = { v ->
                                                scope.launch {
                                                    c.updateSettingsUseCase {
                                                        it.copy(toolNotifications = v)
                                                    }
                                                }
                                            },
                                        )
                                    },
                                )
                            },
                            // Push (opt-in).
                            {
                                MsRow(
                                    title = stringResource(R.string.push_title),
                                    subtitle = stringResource(R.string.push_description),
                                    showChevron = false,
                                    trailing = {
                                        Switch(
                                            checked = pushEnabled,
                                            onCheckedChange = { v ->
                                                pushEnabled = v
                                                scope.launch {
                                                    // The local flag is flipped before the use case
                                                    // runs, so the switch moves at once. It is not
                                                    // re-read from the sync status afterwards.
                                                    c.updatePushEnabledUseCase(v)
                                                }
                                            },
                                        )
                                    },
                                )
                            },
                        ),
                    )

                    // The banner needs push opted in, permission held, and a registrar state of
                    // "unavailable" or "retry". Until the flow emits, the state is "idle", so the
                    // banner stays hidden.
                    if (pushEnabled && granted && pushState in setOf("unavailable", "retry")) {
                        InfoBanner(
                            message = stringResource(R.string.push_connection_pending),
                            modifier = Modifier.padding(top = Spacing.m),
                            kind = BannerKind.INFO,
                        )
                    }
                }
            }
        }
    }
}
