/*
 * Supplies two composable slot lambdas for Coil's SubcomposeAsyncImage: one fills the slot with a
 * Skeleton while the painter is Loading, and the other centres a broken-image icon when it reaches
 * Error.
 */
package com.raldarel.app.core.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.Skeleton

/**
 * Both lambdas hold no state and sit in an object, so every image call site can pass the same
 * instances as its loading and error slots.
 */
object ImagePlaceholders {

	/** Placeholder shown while the image is loading */
	val loadingPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
		Skeleton(Modifier.fillMaxSize(), 0.dp)
	}

	/** Placeholder shown when the image failed to load */
	val errorPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
		Box(
			modifier = Modifier.fillMaxSize(),
			contentAlignment = Alignment.Center
		) {
			// The null content description gives accessibility services no label for the icon, and
			// its tint is textSecondary from Ms.colors.
			Icon(
				Icons.Filled.BrokenImage,
				null,
				tint = Ms.colors.textSecondary
			)
		}
	}
}
