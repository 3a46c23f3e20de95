/*
 * Thrown by VaultKeyManager.unlock when authenticated decryption rejects the password-derived key.
 */
package com.raldarel.app.core.security

import java.io.IOException

class WrongKeyException : IOException("wrong key or password")
