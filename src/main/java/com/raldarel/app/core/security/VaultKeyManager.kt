package com.raldarel.app.core.security

import java.util.Base64
import javax.crypto.AEADBadTagException
import kotlinx.serialization.json.Json

/**
 * الخزنة = مفتاح رئيسي عشوائي (vmk) مغلّف بمفتاح مشتق من كلمة السر (kek)،
 * ثم مغلّف مرة أخرى بمفتاح الجهاز.
 * تغيير كلمة السر يُعيد تغليف المفتاح الرئيسي فقط (بلا إعادة ترميز الملفات).
 */
class VaultKeyManager(
    private val device: DeviceKeyWrapper,
    private val kdfParams: KdfParams = KdfParams.VAULT,
) {
    private val b64e = Base64.getEncoder()
    private val b64d = Base64.getDecoder()
    /**
     * Bound into every password seal; changing it makes all existing blobs fail to open, reported
     * as a wrong password.
     */
    private val aad = "vmk-pwd-v1".toByteArray(Charsets.UTF_8)

    data class Created(val header: VaultHeader, val vmk: ByteArray)

    /** إنشاء خزنة جديدة بمفتاح رئيسي عشوائي. يُعيد الترويسة والمفتاح الخام للجلسة. */
    fun create(kind: CredentialPolicy.Kind, secret: CharArray, now: Long = System.currentTimeMillis()): Created {
        val vmk = Aead.random(Aead.KEY_BYTES)
        val salt = Aead.random(Kdf.SALT_BYTES)
        val header = VaultHeader(
            credentialKind = kind.name,
            kdf = kdfParams,
            salt = b64e.encodeToString(salt),
            passwordBlob = b64e.encodeToString(wrapForPassword(vmk, secret, kdfParams, salt)),
            createdAt = now,
        )
        return Created(header, vmk)
    }

    private fun wrapForPassword(vmk: ByteArray, secret: CharArray, params: KdfParams, salt: ByteArray): ByteArray {
        val kek = Kdf.derive(secret, salt, params)
        try {
            return device.wrap(Aead.seal(kek, vmk, aad))
        } finally {
            // Runs even when sealing or wrapping throws.
            kek.fill(0)
        }
    }

    /**
     * فكّ المفتاح الرئيسي بكلمة السر. كلمة سر خاطئة ⇒ WrongKeyException،
     * وتعذّر فكّ غلاف الجهاز ⇒ DeviceKeyUnavailableException.
     */
    @Throws(CorruptDataException::class, DeviceKeyUnavailableException::class, WrongKeyException::class)
    fun unlock(header: VaultHeader, secret: CharArray): ByteArray {
        // Base64 decoding is inside this try, so a malformed blob is also reported as device key
        // unavailable.
        val passwordPart = try {
            device.unwrap(b64d.decode(header.passwordBlob))
        } catch (e: Exception) {
            throw DeviceKeyUnavailableException(e)
        }
        // A malformed salt string escapes as IllegalArgumentException, not CorruptDataException.
        val kek = Kdf.derive(secret, b64d.decode(header.salt), header.kdf)
        try {
            return Aead.open(kek, passwordPart, aad)
        } catch (e: AEADBadTagException) {
            throw WrongKeyException()
        } finally {
            kek.fill(0)
        }
    }

    /** تغيير كلمة السر: أعد تغليف المفتاح الرئيسي فقط بملح جديد. لا يمسّ المفتاح الرئيسي/الملفات. */
    fun changeSecret(header: VaultHeader, vmk: ByteArray, kind: CredentialPolicy.Kind, newSecret: CharArray): VaultHeader {
        // A fresh salt gives a new kek even for a repeated password; copy keeps the biometric
        // fields and creation time.
        val salt = Aead.random(Kdf.SALT_BYTES)
        val blob = b64e.encodeToString(wrapForPassword(vmk, newSecret, kdfParams, salt))
        return header.copy(
            credentialKind = kind.name,
            kdf = kdfParams,
            salt = b64e.encodeToString(salt),
            passwordBlob = blob,
        )
    }

    /** إضافة/إزالة فتح بيومتري. */
    fun withBiometric(header: VaultHeader, iv: ByteArray?, blob: ByteArray?): VaultHeader = header.copy(
        biometricIv = iv?.let(b64e::encodeToString),
        biometricBlob = blob?.let(b64e::encodeToString),
    )

    companion object {
        val json = Json {
            // Unknown keys are skipped on decode; defaults are written so every field is stored.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        fun encode(h: VaultHeader): String = json.encodeToString(VaultHeader.serializer(), h)

        @Throws(CorruptDataException::class)
        fun decode(s: String): VaultHeader = try {
            json.decodeFromString(VaultHeader.serializer(), s)
        } catch (e: Exception) {
            throw CorruptDataException("vault header damaged", e)
        }
    }
}
