/*
 * Defines the onboarding pages in declaration order, each pairing a string resource for its title
 * with one for its body.
 */
package com.raldarel.app.feature.onboarding

import androidx.annotation.StringRes
import com.raldarel.app.R

internal enum class Page(@StringRes val title: Int, @StringRes val body: Int) {
    RECOVER(R.string.onb2_recover_title, R.string.onb2_recover_body),
    DOWNLOAD(R.string.onb2_download_title, R.string.onb2_download_body),
    PROTECT(R.string.onb2_protect_title, R.string.onb2_protect_body),
}
