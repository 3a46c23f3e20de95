package com.raldarel.app.core.remoteconfig

import android.content.Context
import android.telephony.TelephonyManager
import androidx.core.content.edit
import com.raldarel.app.BuildConfig
import com.raldarel.app.core.common.BoundedInput
import com.raldarel.app.core.network.Http
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

/**
 * Fetches, verifies and applies the signed remote-config envelope.
 *
 * Fetch is anonymous (versionCode + coarse country only; no identifiers). Trust comes from the
 * envelope signature. Without [configUrl] + [publicKeys] the repository is inert and the app
 * behaves exactly as if remote config did not exist.
 *
 * Verified config is persisted and re-verified across restarts.
 */
class RemoteConfigRepository(
    private val context: Context,
    private val configUrl: String = "https://remote-config.example",
    private val publicKeys: Map<String, ByteArray> = ConfigVerifier.parseKeys("ms-prod-1:MNJd2IX9ZPWW+3cppRRlsAjOoQ0g86T6wWVUC7ZqRMQ="),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** True only when a config URL and at least one public key are set. */
    val enabled: Boolean get() = configUrl.isNotBlank() && publicKeys.isNotEmpty()

    private val verifier = ConfigVerifier(publicKeys)
    private val _config = MutableStateFlow<RemoteConfig?>(null)
    val config: StateFlow<RemoteConfig?> = _config.asStateFlow()

    private val dir = File(context.filesDir, "remote_config").apply { mkdirs() }
    private val file = File(dir, FILE)
    private val prefs = context.getSharedPreferences("remote_config_state", Context.MODE_PRIVATE)

    /** Restore + re-verify the last good envelope on cold start (may have expired since). */
    fun loadCached() {
        if (!file.exists()) return
        // Anti-rollback floor one below the highest revision already applied.
        val floor = (prefs.getInt(KEY_REV, 0) - 1).coerceAtLeast(0)
        // Refresh passes the stored revision itself as the floor; this cold-start floor is one
        // lower, so a cached envelope at exactly the stored revision is still checked here.
        when (val r = verifier.verify(file.readText(), clock(), floor)) {
            is VerifyResult.Ok -> applyConfig(r.config)
            is VerifyResult.Rejected -> {
                // Corrupt / signature-broken cache: discard so we re-learn from the network.
                // Do not crash on a tampered file.
                file.delete(); prefs.edit { remove(KEY_ETAG) }
            }
        }
    }

    sealed interface RefreshResult {
        data class Applied(val revision: Int) : RefreshResult
        data object Unchanged : RefreshResult   // 304, 404 or a replayed envelope
        data object Offline : RefreshResult     // transient — keep the cached config
        data class Rejected(val reason: String) : RefreshResult // verification, HTTP or URL failure — cached config kept
        data object NotConfigured : RefreshResult
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var expiryJob: Job? = null

    /**
     * Apply a freshly-verified config and persist the highest revision seen (the anti-rollback
     * floor). Synchronized against [effectiveConfig]. Schedules a re-check that drops the
     * config once it has expired.
     */
    @Synchronized
    private fun applyConfig(cfg: RemoteConfig) {
        // A synchronous commit puts the floor on disk before the config is published. maxOf keeps
        // the floor from ever moving down, even when an older cached revision is applied.
        prefs.edit(commit = true) { putInt(KEY_REV, maxOf(prefs.getInt(KEY_REV, 0), cfg.revision)) }
        _config.value = cfg
        expiryJob?.cancel()
        expiryJob = scope.launch {
            // Sleep at most a minute at a time while this revision is current.
            while (_config.value?.revision == cfg.revision) {
                val remaining = cfg.expiresAt - clock()
                if (remaining <= 0L) {
                    // Clears the config and its ETag.
                    effectiveConfig()
                    break
                }
                // Waiting at most 60 s at a time means a change in the injected clock is noticed
                // within a minute.
                delay(remaining.coerceAtMost(60_000L))
            }
        }
    }

    /** The current config if still valid at [now]; otherwise clears it and the stored ETag. */
    @Synchronized
    private fun effectiveConfig(now: Long = clock()): RemoteConfig? {
        val current = _config.value ?: return null
        if (current.validAt(now) != null) return current
        _config.value = null
        // Without a config, a later 304 would leave nothing applied, so the next fetch must be
        // unconditional.
        prefs.edit { remove(KEY_ETAG) }
        return null
    }

    /** Stable per-install rollout bucket in 0..99. */
    val bucket: Int by lazy {
        // A missing value (-1) or an out-of-range stored value triggers a fresh draw, which is
        // then persisted so the bucket stays the same across restarts.
        prefs.getInt("bucket", -1).takeIf { it in 0 until 100 }
            ?: Random.nextInt(100).also { prefs.edit { putInt("bucket", it) } }
    }

    /** Coarse two-letter country: SIM, then network, then the default locale. */
    val country: String? by lazy {
        // Any failure reading telephony falls through to the default locale. Telephony ISO codes
        // come back lowercase, so they are uppercased to match the locale form.
        runCatching {
            val tm = context.getSystemService(TelephonyManager::class.java)
            tm?.simCountryIso?.takeIf { it.length == 2 } ?: tm?.networkCountryIso?.takeIf { it.length == 2 }
        }.getOrNull()?.uppercase(Locale.ROOT)
            ?: Locale.getDefault().country.takeIf { it.length == 2 }?.uppercase(Locale.ROOT)
    }

    /** App version code sent with the fetch and matched by targeting. */
    val versionCode: Int get() = 6

    /** Invoked when a fetched envelope is rejected for any reason other than replay. */
    var onRejected: () -> Unit = {}

    private fun Targeting.ok(): Boolean = matches(versionCode, country, bucket)

    /** Single-flight the origin read. */
    private val refreshMutex = Mutex()

    // Each caller waits for the lock and then runs its own fetch, so fetches never overlap.
    suspend fun refresh(): RefreshResult = refreshMutex.withLock { refreshLocked() }

    // The IO dispatcher is used because execute() blocks and the envelope is written to disk.
    private suspend fun refreshLocked(): RefreshResult = withContext(Dispatchers.IO) {
        // Expire any stale config in-memory, regardless of which path triggered the refresh
        // (a foreground refresh can land before the expiry coroutine fires).
        effectiveConfig()

        // Runs after effectiveConfig so a stale config still expires when the repository is inert.
        if (!enabled) return@withContext RefreshResult.NotConfigured

        val base = configUrl.trimEnd('/')
        val countryParam = country?.let { "&country=$it" } ?: ""
        val url = "$base/api/v1/mobile/config?versionCode=$versionCode$countryParam"

        // https on every release build; debug builds may use a cleartext endpoint.
        if (!BuildConfig.DEBUG && !url.startsWith("https://")) {
            return@withContext RefreshResult.Rejected("insecure_url")
        }

        val req = Request.Builder().url(url)
            .header("User-Agent", Http.USER_AGENT)
            .apply {
                // The ETag is sent only while a config is in memory. A 304 with nothing applied
                // would otherwise leave the app without config.
                if (_config.value != null) prefs.getString(KEY_ETAG, null)?.let { header("If-None-Match", it) }
            }
            .build()
        try {
            Http.client.newCall(req).execute().use { resp ->
                when {
                    resp.code == 304 -> RefreshResult.Unchanged
                    // When no config is published, the current one is kept rather than reported as
                    // a failure.
                    resp.code == 404 -> RefreshResult.Unchanged
                    !resp.isSuccessful -> RefreshResult.Rejected("http_${resp.code}")
                    else -> {
                        // The body is capped at 512 * 1024 = 524,288 bytes before verification.
                        val envelopeJson = resp.body.byteStream().use { BoundedInput.readText(it, 512 * 1024) }
                        when (val r = verifier.verify(envelopeJson, clock(), prefs.getInt(KEY_REV, 0))) {
                            is VerifyResult.Rejected -> {
                                // A replayed envelope keeps the current config; any other rejection
                                // notifies [onRejected].
                                if (r.reason == VerifyResult.Reason.REPLAY) {
                                    RefreshResult.Unchanged
                                } else {
                                    onRejected()
                                    RefreshResult.Rejected(r.reason.name)
                                }
                            }
                            is VerifyResult.Ok -> {
                                // Persist the verified bytes via a temp file.
                                val tmp = File(dir, "$FILE.tmp").apply { writeText(envelopeJson) }
                                // renameTo may fail when the target already exists, so the old
                                // file is deleted and the rename retried.
                                if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
                                // A response without an ETag stores null, which removes the key,
                                // so the next fetch is unconditional.
                                prefs.edit { putString(KEY_ETAG, resp.header("ETag")) }
                                applyConfig(r.config)
                                RefreshResult.Applied(r.config.revision)
                            }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // Only IOException maps to Offline; other exceptions propagate, and the finally block
            // still runs.
            RefreshResult.Offline                       // transient — keep what's applied
        } finally {
            // Re-check expiry once the fetch has finished.
            effectiveConfig()
        }
    }

    // ── Effective feature state ────────────────────────────────────────────

    fun feature(id: String, now: Long = clock()): FeatureState {
        // With no config, a feature is enabled, not in maintenance, and has no message.
        val c = effectiveConfig(now) ?: return FeatureState(true, false, null)
        val inMaintenance =
            c.maintenance.active &&
            id in c.maintenance.affectedFeatures &&
            (c.maintenance.startsAt == null || now >= c.maintenance.startsAt) &&
            (c.maintenance.endsAt == null   || now <  c.maintenance.endsAt)

        // A rule whose targeting does not match is treated as absent, so the feature falls back to
        // enabled.
        val rule = c.features.firstOrNull { it.id == id }?.takeIf { it.targeting.ok() }
        val baseEnabled = rule?.enabled ?: true
        // An active maintenance message takes precedence over the rule's own message.
        val message = if (inMaintenance) c.maintenance.message else rule?.message
        return FeatureState(
            baseEnabled,
            inMaintenance || rule?.maintenance == true,
            message?.localized(),
        )
    }

    // ── Placements ─────────────────────────────────────────────────────────

    fun placement(id: String, format: String): Placement? =
        decidePlacement(effectiveConfig(), id, format, versionCode, country, bucket)

    // ── Maintenance lifecycle ──────────────────────────────────────────────

    /** The maintenance window active at [now], if any. */
    fun activeMaintenance(now: Long = clock()): Maintenance? {
        val c = effectiveConfig(now) ?: return null
        val m = c.maintenance
        return m.takeIf {
            it.active &&
                (it.startsAt == null || now >= it.startsAt) &&
                (it.endsAt == null   || now < it.endsAt)
        }
    }

    // ── Announcements ──────────────────────────────────────────────────────
    // Time-windowed and targeted. Frequency-capped per id: show again only once `frequencyHours`
    // have elapsed since it was last seen (persisted, survives restart).

    fun announcementsToShow(now: Long = clock()): List<Announcement> {
        val c = effectiveConfig(now) ?: return emptyList()
        return c.announcements
            .filter { now >= it.startsAt && (it.endsAt == null || now < it.endsAt) && it.targeting.ok() }
            .filter { a ->
                val last = prefs.getLong("$KEY_ANN${a.id}", 0L)
                // An announcement never seen is always shown. With frequencyHours <= 0 it is shown
                // only once. For example, 24 hours = 86,400,000 ms must pass before it shows
                // again.
                last == 0L || (a.frequencyHours > 0 && now - last >= a.frequencyHours * 3_600_000L)
            }
            .sortedByDescending { it.priority }
    }

    fun markAnnouncementSeen(id: String) {
        prefs.edit { putLong("$KEY_ANN$id", clock()) }
    }

    // ── Version check ──────────────────────────────────────────────────────
    // Below minCompatibleVersionCode the update is required; below recommendedVersionCode it is
    // suggested at most once every reminderHours.

    fun updatePrompt(now: Long = clock()): UpdatePrompt {
        val c = effectiveConfig(now) ?: return UpdatePrompt.None
        val u = c.update ?: return UpdatePrompt.None
        if (!u.targeting.ok()) return UpdatePrompt.None
        // Required is checked first, so a version below both thresholds never gets just a
        // reminder.
        return when {
            versionCode < u.minCompatibleVersionCode -> UpdatePrompt.Required(u)
            // If the prompt was never shown, the stored 0 makes the interval already elapsed. For
            // example, 72 reminder hours = 259,200,000 ms.
            versionCode < u.recommendedVersionCode &&
                now - prefs.getLong(KEY_UPDATE_PROMPT, 0L) >= u.reminderHours * 3_600_000L -> UpdatePrompt.Recommended(u)
            else -> UpdatePrompt.None
        }
    }

    /** Mark the recommended-update nudge shown (resets its silent window). */
    fun markUpdatePromptShown() {
        prefs.edit { putLong(KEY_UPDATE_PROMPT, clock()) }
    }

    companion object {
        private const val FILE = "envelope.json"
        private const val KEY_ETAG = "etag"
        // The highest signed config revision applied on this install — the anti-rollback floor.
        private const val KEY_REV = "highest_revision"
        private const val KEY_UPDATE_PROMPT = "update_prompt"
        private const val KEY_ANN = "ann_"   // + announcement id → last-seen ms
    }
}
