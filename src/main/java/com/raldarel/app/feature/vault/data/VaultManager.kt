package com.raldarel.app.feature.vault.data

import android.content.Context
import android.security.keystore.KeyPermanentlyInvalidatedException
import com.raldarel.app.core.datastore.SettingsRepository
import com.raldarel.app.core.security.AndroidKeystore
import com.raldarel.app.core.security.AttemptLimiter
import com.raldarel.app.core.security.CorruptDataException
import com.raldarel.app.core.security.CredentialPolicy
import com.raldarel.app.core.security.DeviceKeyUnavailableException
import com.raldarel.app.core.security.DeviceKeyWrapper
import com.raldarel.app.core.security.VaultHeader
import com.raldarel.app.core.security.VaultKeyManager
import com.raldarel.app.core.security.WrongKeyException
import java.io.File
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns the vault's persistent *lifecycle* state: the key header on disk, credential
 * setup/changes/verification, biometric enroll/unlock, failed-attempt gating, and the
 * destructive "destroy vault" path.
 *
 * On-disk layout: a single `vault/header.json` holding everything needed to unlock. While the
 * header file exists it is the source of truth for "vault exists".
 */
class VaultManager(
    context: Context,
    private val session: VaultSession,
    private val settings: SettingsRepository,
    private val device: DeviceKeyWrapper = AndroidKeystore.deviceWrapper,
) {
    /**
     * The directory is created up front so the temp header file in save() always has a parent to
     * be written into.
     */
    private val dir = File(context.filesDir, "vault").apply { mkdirs() }
    private val headerFile = File(dir, "header.json")
    private val keys = VaultKeyManager(device)

    /**
     * Read once at construction; afterwards only save() and destroy() change it.
     */
    private val _isSetUp = MutableStateFlow(headerFile.exists())
    /** True while a vault header exists on disk. */
    val isSetUp: StateFlow<Boolean> = _isSetUp

    /** The parsed header, or null if no vault / it is corrupt. */
    fun header(): VaultHeader? = if (!headerFile.exists()) null else runCatching {
        // Any read or parse error is folded into null here; unlock() reads the file itself so it
        // can report HeaderCorrupt instead.
        VaultKeyManager.decode(headerFile.readText())
    }.getOrNull()

    /**
     * Falls back to PIN both when there is no header and when the stored kind string is not a
     * known enum name.
     */
    fun credentialKind(): CredentialPolicy.Kind =
        header()?.credentialKind?.let { runCatching { CredentialPolicy.Kind.valueOf(it) }.getOrNull() }
            ?: CredentialPolicy.Kind.PIN

    /**
     * Enrollment is judged by the blob alone, not by the IV.
     */
    fun biometricEnabled(): Boolean = header()?.biometricBlob != null

    /**
     * Writes [h] to disk (write-to-temp then rename — never truncate the live header
     * in place) and reflects existence in [isSetUp].
     */
    private fun save(h: VaultHeader) {
        val tmp = File(dir, "header.json.tmp")
        tmp.writeText(VaultKeyManager.encode(h))
        // Fallback when renaming over the existing header fails: remove the old header and rename
        // again.
        if (!tmp.renameTo(headerFile)) {
            // Rename failed; delete the old header and retry.
            headerFile.delete()
            tmp.renameTo(headerFile)
        }
        _isSetUp.value = true
    }

    /** Creates the vault: generates a fresh VMK under [secret] and leaves the session open. */
    suspend fun setup(kind: CredentialPolicy.Kind, secret: CharArray) = withContext(Dispatchers.Default) {
        val created = keys.create(kind, secret)
        save(created.header)
        // A new vault starts with no failure count and no lockout.
        settings.setVaultFailures(0, 0)
        session.open(created.vmk)
    }

    /**
     * Tries to unlock with [secret]. Honors the persisted lockout window and escalates the delay
     * on wrong attempts; opens the session VMK on success. Resets failures on success.
     */
    suspend fun unlock(secret: CharArray): UnlockResult = withContext(Dispatchers.Default) {
        val (failures, until) = settings.vaultFailures()
        val now = System.currentTimeMillis()
        // The lockout is checked before the header is read, so a locked-out user gets LockedOut
        // even if the header is damaged.
        if (until > now) return@withContext UnlockResult.LockedOut(until)
        // A missing/corrupt header is a distinct, user-visible state — never fold it into the
        // "wrong PIN" path.
        val h = runCatching { VaultKeyManager.decode(headerFile.readText()) }
            .getOrElse { return@withContext UnlockResult.HeaderCorrupt }
        try {
            val vmk = keys.unlock(h, secret)
            session.open(vmk)
            settings.setVaultFailures(0, 0)
            UnlockResult.Success
        } catch (e: WrongKeyException) {
            // The count grows across calls because it is persisted; when lockoutMillis gives 0,
            // the stored deadline is 0, meaning no lockout.
            val f = failures + 1
            val delay = AttemptLimiter.lockoutMillis(f)
            val lockedUntil = if (delay > 0) now + delay else 0L
            settings.setVaultFailures(f, lockedUntil)
            UnlockResult.WrongCredential(f, lockedUntil)
        } catch (e: DeviceKeyUnavailableException) {
            // A lost device key is not the user's fault, so the failure count is left unchanged.
            UnlockResult.DeviceKeyLost
        } catch (e: CorruptDataException) {
            UnlockResult.HeaderCorrupt
        }
    }

    // --- Biometric ------------------------------------------------------------------------------
    // A broken biometric enrollment is disabled so the user falls back to the secret.

    /** A cipher for the biometric prompt that will encrypt the current VMK. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        NoSuchPaddingException::class,
    )
    fun biometricEnrollCipher(): Cipher = AndroidKeystore.biometricEncryptCipher()

    /** Stores the VMK (encrypted under an authenticated cipher) in the header. */
    @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
    fun completeBiometricEnroll(authenticated: Cipher) {
        // Without a vault header this returns silently and nothing is enrolled.
        val h = header() ?: return
        val vmk = session.key()
        try {
            val blob = authenticated.doFinal(vmk)
            save(keys.withBiometric(h, authenticated.iv, blob))
        } finally {
            // The VMK bytes are wiped whether or not encryption and saving succeed.
            vmk.fill(0)
        }
    }

    /** A cipher for the biometric prompt to unlock. */
    fun biometricUnlockCipher(): Result<Cipher> {
        val h = header() ?: return Result.failure(IllegalStateException("no vault"))
        val iv = h.biometricIv ?: return Result.failure(IllegalStateException("biometric not enabled"))
        return try {
            // The IV is stored Base64-encoded in the header.
            Result.success(AndroidKeystore.biometricDecryptCipher(Base64.getDecoder().decode(iv)))
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Key permanently invalidated (biometrics changed) → drop stale enrollment.
            disableBiometric()
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Consumes the authenticated cipher to decrypt the VMK and open the session. */
    suspend fun completeBiometricUnlock(authenticated: Cipher): UnlockResult = withContext(Dispatchers.Default) {
        val h = header() ?: return@withContext UnlockResult.HeaderCorrupt
        val blob = h.biometricBlob ?: return@withContext UnlockResult.BiometricInvalidated
        try {
            // Any failure here, whether bad Base64 or a failed decrypt, disables biometrics rather
            // than counting as a wrong attempt.
            val vmk = authenticated.doFinal(Base64.getDecoder().decode(blob))
            session.open(vmk)
            settings.setVaultFailures(0, 0)
            UnlockResult.Success
        } catch (e: Exception) {
            disableBiometric()
            UnlockResult.BiometricInvalidated
        }
    }

    fun disableBiometric() {
        // The header is rewritten without the blob and IV before the Keystore key goes, so
        // biometricEnabled() turns false.
        header()?.let { save(keys.withBiometric(it, null, null)) }
        AndroidKeystore.deleteBiometricKey()
    }

    // --- Re-auth / change / destroy -------------------------------------------------------------

    /**
     * Verifies [current] then rewraps the same VMK under a new [newSecret]. The session stays
     * open.
     */
    suspend fun changeCredential(current: CharArray, kind: CredentialPolicy.Kind, newSecret: CharArray): Boolean =
        withContext(Dispatchers.Default) {
            val h = header() ?: return@withContext false
            val vmk = try {
                // A wrong current secret just returns false; the failure counter and lockout are
                // not touched.
                keys.unlock(h, current)
            } catch (e: Exception) {
                return@withContext false
            }
            try {
                save(keys.changeSecret(h, vmk, kind, newSecret))
            } finally {
                vmk.fill(0)
            }
            true
        }

    /** Re-auth gate for destructive actions: true if [secret] matches the current credential. */
    suspend fun verify(secret: CharArray): Boolean = withContext(Dispatchers.Default) {
        val h = header() ?: return@withContext false
        // The unlocked VMK is wiped at once; any exception counts as a mismatch.
        runCatching { keys.unlock(h, secret).fill(0) }.isSuccess
    }

    /**
     * Permanently destroys the vault: locks the session, wipes files via the supplied
     * [wipeFiles], deletes the header and drops all Keystore keys. Irreversible.
     */
    fun destroy(wipeFiles: () -> Unit) {
        // The session is locked first so no open session outlives the vault files.
        session.lock()
        wipeFiles()
        headerFile.delete()
        AndroidKeystore.deleteAll()
        // Cleared last, after the header and keys are gone.
        _isSetUp.value = false
    }
}
