/*
 * Robolectric tests of the vault's data layer as taken from the app container. vaultManager sets
 * up, unlocks, changes and destroys the credential; session holds the lock state; repo imports,
 * lists, backs up and restores items; vaultTasks runs imports and restores in the background and
 * reports their state. StubDevice.install runs before each test. The tests call the suspend API
 * directly inside runBlocking, and use waitFor, which polls the wall clock, only for the
 * background tasks.
 */
package com.raldarel.app.feature.vault

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.security.AndroidKeystore
import com.raldarel.app.core.security.CorruptDataException
import com.raldarel.app.core.security.CredentialPolicy
import com.raldarel.app.core.security.WrongKeyException
import com.raldarel.app.feature.vault.data.ImportError
import com.raldarel.app.feature.vault.data.UnlockResult
import com.raldarel.app.feature.vault.data.VaultTasks
import com.raldarel.stubs.StubDevice
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The vault's data layer as AppContainer joins it, on the device's keystore. */
@RunWith(RobolectricTestRunner::class)
class VaultDataTest {
    private val ctx = ApplicationProvider.getApplicationContext<RaldaRelApp>()
    private val settings = ctx.container.settings
    private val repo = ctx.container.vault
    private val session = ctx.container.session
    private val manager = ctx.container.vaultManager
    /**
     * Every call below passes pin.copyOf(), so the shared array is never the one handed to the
     * manager.
     */
    private val pin = "482915".toCharArray()

    /**
     * Installs the stubbed device before every test.
     */
    @Before fun device() = StubDevice.install(ctx)

    private fun image(name: String, color: Int, px: Int = 64): Uri {
        val f = File(ctx.cacheDir, name)
        // A solid-colour square PNG, 64 px a side unless px says otherwise.
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /**
     * The lowercase hex SHA-256 of the file's bytes: two digits per byte, 64 characters in all.
     */
    private fun sha(uri: Uri) = MessageDigest.getInstance("SHA-256").digest(File(uri.path!!).readBytes())
        .joinToString("") { "%02x".format(it) }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // Polls every 20 ms with a 20 s deadline; fail throws an AssertionError that names what
        // was awaited.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun credentialUnlockBackoffChangeAndLostDeviceKey() = runBlocking {
        manager.setup(CredentialPolicy.Kind.PIN, pin.copyOf())
        // Setup leaves the vault unlocked, so it is locked here before the first unlock is tested.
        assertTrue(session.isUnlocked)
        session.lock()
        assertEquals(UnlockResult.Success, manager.unlock(pin.copyOf()))
        session.lock()
        // Four free wrong guesses count up; the fifth starts a 30 s lockout (AttemptLimiter).
        for (n in 1..4) assertEquals(UnlockResult.WrongCredential(n, 0), manager.unlock("111111".toCharArray()))
        val fifth = manager.unlock("111111".toCharArray()) as UnlockResult.WrongCredential
        assertEquals(5, fifth.failures)
        // lockedUntil lies about 30 s ahead; the lower bound of 25 s leaves room for the time the
        // test has taken since the fifth guess.
        assertTrue(fifth.lockedUntil - System.currentTimeMillis() in 25_000..30_000)
        // While locked out even the right PIN is refused, and the vault stays locked.
        assertEquals(UnlockResult.LockedOut(fifth.lockedUntil), manager.unlock(pin.copyOf()))
        assertFalse(session.isUnlocked)

        // Clearing the stored failures and lockout lets the right PIN through again.
        settings.setVaultFailures(0, 0)
        assertEquals(UnlockResult.Success, manager.unlock(pin.copyOf()))
        // A successful unlock resets the counter to (0, 0).
        assertEquals(0 to 0L, settings.vaultFailures())
        // The change is refused when the old credential is wrong.
        assertFalse(manager.changeCredential("000000".toCharArray(), CredentialPolicy.Kind.PIN, "739164".toCharArray()))
        assertTrue(manager.changeCredential(pin.copyOf(), CredentialPolicy.Kind.PASSWORD, "long password".toCharArray()))
        session.lock()
        // After the change to a password, the old PIN is a wrong credential.
        assertTrue(manager.unlock(pin.copyOf()) is UnlockResult.WrongCredential)
        assertEquals(UnlockResult.Success, manager.unlock("long password".toCharArray()))
        assertEquals(CredentialPolicy.Kind.PASSWORD, manager.credentialKind())

        // The keystore's key gone (a restored phone, where keys don't travel): not a wrong guess.
        session.lock()
        // Removes every key from the keystore, so the next unlock cannot use the device key.
        AndroidKeystore.deleteAll()
        assertEquals(UnlockResult.DeviceKeyLost, manager.unlock("long password".toCharArray()))
        // The lost key is not counted as a failure.
        assertEquals(0, settings.vaultFailures().first)
    }

    @Test
    fun importStoresEncryptedAndCountsWhatCantBeRead() = runBlocking {
        manager.setup(CredentialPolicy.Kind.PIN, pin.copyOf())
        val red = image("red.png", Color.RED)
        // One readable image and a path that was never written; the progress callback is ignored.
        val report = repo.import_(listOf(red, Uri.fromFile(File(ctx.cacheDir, "missing.png"))), null) { _, _ -> }
        assertEquals(1, report.imported.size)
        // The missing file is reported as UNREADABLE, not thrown, and the readable one is still
        // imported.
        assertEquals(ImportError.UNREADABLE, report.failed.single().second)
        val r = repo.items.first().single()
        // The stored metadata keeps the name, MIME type, the SHA-256 of the source file and the 64
        // px width.
        assertEquals(listOf("red.png", "image/png", sha(red), "64"), listOf(r.meta.name, r.meta.mime, r.meta.sha256, r.meta.width.toString()))
        // Stored encrypted: the blob holds no copy of the file.
        val blob = File(ctx.filesDir, "vault/blobs/${r.id}.enc")
        // ISO-8859-1 maps each byte to exactly one char, so contains() becomes a search for the
        // plain file's bytes inside the blob.
        assertFalse(String(blob.readBytes(), Charsets.ISO_8859_1).contains(String(File(red.path!!).readBytes(), Charsets.ISO_8859_1)))
        // The decoded image keeps its 64 px width.
        assertEquals(64, repo.image(r.id, 2048)!!.width)
        session.lock()
        // Once the session is locked, items emits an empty list.
        assertEquals(emptyList<Any>(), repo.items.first())
    }

    @Test
    fun backupWipeRestoreAndFailedRestoresLeaveNothing() = runBlocking {
        manager.setup(CredentialPolicy.Kind.PIN, pin.copyOf())
        repo.import_(listOf(image("a.png", Color.GREEN), image("b.png", Color.YELLOW)), null) { _, _ -> }
        val a = repo.items.first().first { it.meta.name == "a.png" }
        repo.setFavorite(listOf(a.id), true)
        repo.move(listOf(a.id), repo.createAlbum("Family"))
        // A snapshot of each item's metadata, favourite flag and album membership, compared after
        // the restore.
        val before = repo.items.first().map { Triple(it.meta, it.favorite, it.albumId != null) }.toSet()

        val file = File(ctx.cacheDir, "vault.msbackup")
        val target = Uri.fromFile(file)
        // The backup uses its own password, separate from the vault PIN.
        val made = repo.createBackup(target, "backup pass 1".toCharArray()) { _, _ -> }
        assertEquals(2, made.success)

        // Wiping and destroying, then setting up again with the same PIN, gives an empty new vault
        // to restore into.
        repo.wipeAll()
        manager.destroy {}
        manager.setup(CredentialPolicy.Kind.PIN, pin.copyOf())
        assertEquals(emptyList<Any>(), repo.items.first())

        // A wrong password and a cut-off file fail before anything lands in the vault.
        try {
            repo.restoreBackup(target, "wrong password".toCharArray(), {}, {})
            fail("wrong password restored")
        } catch (e: WrongKeyException) {
        }
        // A copy of the backup with its last 40 bytes cut off.
        val cut = File(ctx.cacheDir, "cut.msbackup").apply { writeBytes(file.readBytes().copyOf((file.length() - 40).toInt())) }
        try {
            repo.restoreBackup(Uri.fromFile(cut), "backup pass 1".toCharArray(), {}, {})
            fail("truncated backup restored")
        } catch (e: CorruptDataException) {
        }
        assertEquals(emptyList<Any>(), repo.items.first())
        // No file is left in blobs or staging after the failed restores; list() returns null for a
        // missing folder, which counts as empty.
        assertEquals(emptyList<String>(), File(ctx.filesDir, "vault/blobs").list()?.toList() ?: emptyList<String>())
        assertEquals(emptyList<String>(), File(ctx.filesDir, "vault/staging").list()?.toList() ?: emptyList<String>())

        val restored = repo.restoreBackup(target, "backup pass 1".toCharArray(), {}, {})
        assertEquals(2, restored.success)
        // Album membership is compared only as present or absent, not by album id.
        assertEquals(before, repo.items.first().map { Triple(it.meta, it.favorite, it.albumId != null) }.toSet())
        // The album comes back with its name.
        assertEquals(listOf("Family"), repo.albums.first().map { it.name })
        val b = repo.items.first().first { it.meta.name == "b.png" }
        // The plaintext size read through random access matches the size stored in the metadata.
        assertEquals(b.meta.size, repo.openRandomAccess(b.id).use { it.plaintextSize })
        // The same backup again brings nothing twice.
        assertEquals(2, repo.restoreBackup(target, "backup pass 1".toCharArray(), {}, {}).skippedDuplicates)
        // After the repeated restore there are still exactly two items.
        assertEquals(2, repo.items.first().size)
    }

    @Test
    fun cancelledImportIsIdleAndAFailedRestoreFreesTheTasks() = runBlocking {
        manager.setup(CredentialPolicy.Kind.PIN, pin.copyOf())
        val tasks = ctx.container.vaultTasks
        // Noise doesn't compress, so each copy takes a while to encrypt and check.
        val noise = java.util.Random(7)
        // Random opaque pixels, with alpha forced to 0xFF, in an 800×800 image, 40 times over.
        val pixels = IntArray(800 * 800) { noise.nextInt() or (0xFF shl 24) }
        val big = Uri.fromFile(File(ctx.cacheDir, "big.png").apply {
            outputStream().use { Bitmap.createBitmap(pixels, 800, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        })
        tasks.import_(List(40) { big }, null)
        // Waits until at least one copy is done, so the cancel lands during a running import.
        waitFor("import progress") { (tasks.state.value as? VaultTasks.State.Importing)?.done?.let { it >= 1 } == true }
        tasks.cancel()
        // Gives the cancelled task time to wind down before its state is read as Idle.
        Thread.sleep(1500)
        assertEquals(VaultTasks.State.Idle, tasks.state.value)

        val target = Uri.fromFile(File(ctx.cacheDir, "t.msbackup"))
        // The backup holds whatever was imported before the cancel.
        repo.createBackup(target, "backup pass 1".toCharArray()) { _, _ -> }
        // Restoring needs the open vault; locked, the restore fails and the tasks take new work.
        session.lock()
        tasks.restore(target, "backup pass 1".toCharArray())
        // Waits for the task to stop being busy, then expects its state to be Failed.
        waitFor("restore end") { !tasks.busy }
        assertTrue(tasks.state.value is VaultTasks.State.Failed)
    }
}
