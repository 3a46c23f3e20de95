/*
 * Keeps the bare reason and adds the diagnostic to the message only when it is not blank.
 */
package com.raldarel.app.feature.downloads.data

import java.io.IOException

class LocalSocialException(
    val reason: String,
    diagnostic: String = "",
) : IOException(if (diagnostic.isBlank()) reason else "$reason: $diagnostic")
