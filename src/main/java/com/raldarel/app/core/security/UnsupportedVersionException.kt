package com.raldarel.app.core.security

import java.io.IOException

/** Format version that isn't understood. */
class UnsupportedVersionException(val version: Int) : IOException("unsupported format version $version")
