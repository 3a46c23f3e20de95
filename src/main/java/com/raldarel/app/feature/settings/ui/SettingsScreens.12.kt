package com.raldarel.app.feature.settings.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.ui.findActivity
import com.raldarel.app.navigation.Routes
import kotlinx.coroutines.launch

// Body of the privacy page: the privacy points as cards, then the grouped privacy actions.
@Composable
private fun PrivacyPageContent(
  go: (String) -> Unit,
  c: AppContainer,
  usageStatsState: MutableState<Boolean>,
  privacyRequiredState: State<Boolean>,
  ctx: Context,
  pad: PaddingValues,
) {
  // Writing usageStats updates the state passed in, so the switch flips at once and the caller
  // sees the new value without re-reading settings.
  var usageStats by usageStatsState
  // Read-only here. When it changes, the row list below is rebuilt, adding or removing the ad
  // privacy row.
  val privacyRequired by privacyRequiredState
  // The scaffold padding goes outside the scroll so it stays fixed. The gutter goes inside so it
  // scrolls with the content.
  Column(
    Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = Spacing.gutter),
  ) {
    listOf(
      R.string.priv_point_local,
      R.string.priv_point_no_account,
      R.string.priv_point_ads,
      R.string.priv_point_vault,
      R.string.priv_point_screens,
    ).forEach { point ->
      MsCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), 18.dp) {
        Text(stringResource(point), style = Ms.type.bodyMedium)
      }
    }
    // Row order follows insertion order. The ad privacy row, when present, sits between usage
    // stats and the privacy policy.
    GroupedSection(
      null,
      rows = buildList<@Composable () -> Unit> {
        add {
          MsRow(
            stringResource(R.string.vault_settings),
            icon = Icons.Filled.Lock,
            onClick = { go("vault/settings") },
          )
        }
        // The local state is set before the setting is saved, so the switch does not wait on
        // storage.
        add {
          MsRow(
            stringResource(R.string.settings_usage_stats),
            stringResource(R.string.settings_usage_stats_sub),
            Icons.Filled.BarChart,
            showChevron = false,
            trailing = {
              Switch(
                checked = usageStats,
                onCheckedChange = {
                  usageStats = it
                  c.settings.setUsageStats(it)
                },
              )
            },
          )
        }
        // Ad privacy options are only offered where consent is required.
        if (privacyRequired) {
          // findActivity can return null, and then the click does nothing.
          add {
            MsRow(
              stringResource(R.string.settings_ad_privacy),
              icon = Icons.Filled.PrivacyTip,
              onClick = { ctx.findActivity()?.let { activity -> c.ads.showPrivacyOptions(activity) } },
            )
          }
        }
        add {
          MsRow(
            stringResource(R.string.settings_privacy_policy),
            icon = Icons.Filled.Description,
            onClick = { go(Routes.settings("privacy_policy")) },
          )
        }
        // The work is launched on the container's scope, not this composition's, so it is not tied
        // to this screen staying shown.
        add {
          MsRow(
            stringResource(R.string.settings_clear_history),
            icon = Icons.Filled.History,
            onClick = { c.scope.launch { c.clearHistory() } },
            destructive = true,
          )
        }
      },
    )
  }
}

@Composable
private fun SettingsButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
  Button(onClick, modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) { Text(label) }
}

@Composable
internal fun ThemeOption(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
  // clickable comes after fillMaxWidth, so the whole card width is tappable.
  MsCard(modifier = modifier.fillMaxWidth().clickable(onClick = onClick), selected = selected) {
    Row(
      Modifier.padding(14.dp).fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(label, style = Ms.type.bodyMedium)
      // The check is decorative, so it has no content description. The label is the text that gets
      // read.
      if (selected) Icon(Icons.Filled.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
  }
}
