package com.raldarel.app.core.designsystem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.raldarel.app.R

/**
 * Lambdas @Composable partagées par les composants du design system : contenus vides par défaut
 * et icône de retour.
 */
internal object ComponentSlots {
    /**
     * One shared instance, so every caller that takes this default gets the same lambda on each
     * recomposition.
     */
    val emptyRowContent: @Composable RowScope.() -> Unit = {  }
    val emptyContent: @Composable () -> Unit = {  }
    val emptySlot: @Composable () -> Unit = {  }
    /**
     * The description comes from stringResource inside the lambda, so it follows the current
     * locale.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.action_back),
        )
    }
}
