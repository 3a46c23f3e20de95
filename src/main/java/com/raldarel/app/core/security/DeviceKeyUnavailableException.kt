package com.raldarel.app.core.security

import java.io.IOException

/**
 * The device key can't be used right now. Holds no key material.
 */
class DeviceKeyUnavailableException(cause: Throwable) :
    IOException("device key unavailable", cause)
