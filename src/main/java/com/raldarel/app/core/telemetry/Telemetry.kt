/*
 * Counts a fixed set of usage metrics per UTC day in SharedPreferences and uploads them in JSON
 * batches. count and markActive add to keys made of the pending prefix, the day, a bar and the
 * metric name, all under one lock. pending reads those keys back and drops ones older than seven
 * days or outside METRICS. upload turns them into a body with buildBody and posts it; after a
 * success or a 400 response, subtract takes away only the amounts that were sent. Setting enabled
 * to false stops counting and deletes unsent counts.
 */
package com.raldarel.app.core.telemetry

import android.content.Context
import com.raldarel.app.BuildConfig
import com.raldarel.app.core.network.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Anonymous usage telemetry: no user ID or device ID is sent. Counters are
 * pre-aggregated per day into SharedPreferences and uploaded in batches.
 *
 * Counting is on by default and can be switched off through [enabled].
 */
class Telemetry(
    private val context: Context,
    private val countryProvider: () -> String?,
) {
    /**
     * Holds the enabled flag, the last active day and month, and every pending counter.
     */
    private val prefs = context.getSharedPreferences("telemetry", Context.MODE_PRIVATE)
    /**
     * Guards each read-modify-write on prefs. The monitor is reentrant, so count can run inside
     * markActive's block.
     */
    private val lock = Any()

    /**
     * Reads true until something writes the flag. The getter does not take the lock.
     */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(value) {
            synchronized(lock) {
                prefs.edit().putBoolean(KEY_ENABLED, value).also {
                    if (!value) // turning off wipes any unsent counts
                        prefs.all.keys.filter { it.startsWith(PENDING) }.forEach(it::remove)
                }.commit()
            }
        }

    /**
     * Days are UTC dates in ISO form, so keys sort and compare as plain strings.
     */
    private fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)

    /** Increment a metric for today. No-op when disabled or unknown metric. */
    fun count(metric: String, n: Int = 1) {
        // Zero or negative increments are ignored along with unknown names, so a counter never
        // goes down here.
        if (!enabled || n <= 0 || metric !in METRICS) return
        val key = "$PENDING${today()}|$metric"
        synchronized(lock) {
            // Adding clamps at MAX_PER_DAY, so 498 plus 5 stores 500.
            prefs.edit().putInt(key, (prefs.getInt(key, 0) + n).coerceAtMost(MAX_PER_DAY))
                .commit()
        }
    }

    /** Mark the app active (DAU + MAU). Counted once per day/month, idempotently. */
    fun markActive() {
        if (!enabled) return
        val day = today()
        // The first seven characters of an ISO date give the year and month.
        val month = day.toString().substring(0, 7)
        synchronized(lock) {
            // The stored day is written before count, so a repeat call on the same day finds a
            // match and counts nothing.
            if (prefs.getString(KEY_LAST_DAY, null) != day.toString()) {
                prefs.edit().putString(KEY_LAST_DAY, day.toString()).commit()
                count("active_day")
            }
            if (prefs.getString(KEY_LAST_MONTH, null) != month) {
                prefs.edit().putString(KEY_LAST_MONTH, month).commit()
                count("active_month")
            }
        }
    }

    /** Bump `error:crash` on any uncaught exception, then re-raise to the prior handler. */
    fun installCrashCounter() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { count("error:crash") }
            previous?.uncaughtException(thread, error)
        }
    }

    /** Pending counts within the last 7 days, keyed by day then metric. Older or unknown entries are removed. */
    internal fun pending(): Map<String, Map<String, Int>> = synchronized(lock) {
        // A day is kept when its string is not below today minus seven days, which allows at most
        // eight days, today included.
        val horizon = today().minusDays(7L).toString()
        // The map is sorted, so days come out oldest first.
        val grouped = sortedMapOf<String, MutableMap<String, Int>>()
        val stale = mutableListOf<String>()
        for ((k, v) in prefs.all) {
            if (!k.startsWith(PENDING) || v !is Int) continue
            val rest = k.removePrefix(PENDING)
            // A limit of 2 keeps everything after the first bar as the metric. A key with no bar
            // gets an empty metric, which is not in METRICS, so it is dropped as stale.
            val parts = rest.split('|', limit = 2)
            val day = parts[0]; val metric = parts.getOrNull(1).orEmpty()
            if (day < horizon || metric !in METRICS) stale += k
            else grouped.getOrPut(day) { mutableMapOf() }[metric] = v
        }
        if (stale.isNotEmpty()) prefs.edit().apply { stale.forEach { remove(it) } }.apply()
        grouped
    }

    /**
     * Failed carries the HTTP code, or -1 when the request threw an IOException.
     */
    sealed interface UploadResult { data object Sent : UploadResult; data object Nothing : UploadResult; data object Disabled : UploadResult; data class Failed(val code: Int) : UploadResult }

    /** Flush pending counts to the endpoint. Subtracts exactly what it sent. */
    suspend fun upload(): UploadResult = withContext(Dispatchers.IO) {
        // Trailing slashes are trimmed so adding the path does not produce a double slash.
        val endpoint = "https://telemetry.example".trimEnd('/')
        if (!enabled || endpoint.isBlank()) return@withContext UploadResult.Disabled
        // Refuse to send cleartext telemetry in a release build.
        if (!BuildConfig.DEBUG && !endpoint.startsWith("https://")) return@withContext UploadResult.Disabled

        val pending = pending()
        if (pending.isEmpty()) return@withContext UploadResult.Nothing

        // Reads the country on each upload; buildBody leaves it out unless it is two capital
        // letters.
        val body = buildBody(pending, BuildConfig.VERSION_CODE, countryProvider())
        val request = Request.Builder()
            .url("$endpoint/api/v1/mobile/events")
            .header("User-Agent", Http.USER_AGENT)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        try {
            // use closes the response on every branch.
            Http.client.newCall(request).execute().use { resp ->
                // A 400 response drops the batch instead of retrying it.
                if (resp.isSuccessful || resp.code == 400) {
                    // For any other status, nothing is subtracted and the counts stay for a later
                    // upload.
                    subtract(pending)
                    if (resp.isSuccessful) UploadResult.Sent else UploadResult.Failed(400)
                }
                else UploadResult.Failed(resp.code)
            }
        } catch (_: IOException) { UploadResult.Failed(-1) }
    }

    /** Subtract exactly what was sent; keep anything that accrued mid-flight. */
    private fun subtract(sent: Map<String, Map<String, Int>>) {
        synchronized(lock) {
            val e = prefs.edit()
            for ((day, m) in sent) for ((metric, n) in m) {
                val key = "$PENDING$day|$metric"
                // If 5 were sent and 2 more were counted meanwhile, the key holds 7, so 2 is kept.
                // A result of zero or less removes the key.
                val left = prefs.getInt(key, 0) - n
                if (left > 0) e.putInt(key, left) else e.remove(key)
            }
            // A single commit applies all the decrements together.
            e.commit()
        }
    }

    companion object {
        private const val PENDING = "pending:"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_LAST_DAY = "last_active_day"
        private const val KEY_LAST_MONTH = "last_active_month"
        /**
         * The per-day limit for each metric, used both when counting and when building the body.
         */
        private const val MAX_PER_DAY = 500

        // Fixed vocabulary; metrics outside it are ignored.
        val TOOLS = listOf(
            "video_compress", "video_convert", "video_trim", "audio_extract", "gif",
            "photo_compress", "photo_convert",
        )
        val ERROR_CATEGORIES = listOf("crash", "download", "tool", "recovery", "backup", "config")
        private val FEATURES = listOf(
            "feature_recovery_enabled", "feature_downloads_enabled", "feature_media_library_enabled",
            "feature_video_compression_enabled", "feature_photo_compression_enabled",
            "feature_video_conversion_enabled", "feature_photo_conversion_enabled",
            "feature_duplicate_finder_enabled", "feature_similar_photos_enabled",
            "feature_audio_extraction_enabled", "feature_gif_creator_enabled",
            "feature_storage_analytics_enabled",
        )
        /**
         * 8 fixed names, 12 feature opens, success and failure for each of 7 tools, and 6 error
         * categories make 40 metrics. Any name not listed here is rejected by count and removed by
         * pending.
         */
        val METRICS: List<String> = buildList {
            add("active_day"); add("active_month")
            add("download_ok"); add("download_fail")
            add("recovery_scan"); add("recovery_restore_ok"); add("recovery_restore_fail")
            add("duplicates_scan")
            FEATURES.forEach { add("feature_open:$it") }
            TOOLS.forEach { add("tool_ok:$it"); add("tool_fail:$it") }
            ERROR_CATEGORIES.forEach { add("error:$it") }
        }

        internal fun buildBody(days: Map<String, Map<String, Int>>, versionCode: Int, country: String?): String = buildJsonObject {
            put("", 1)
            put("versionCode", versionCode)
            country?.takeIf { Regex("^[A-Z]{2}$").matches(it) }?.let { put("country", it) }
            put("days", buildJsonArray {
                // Takes at most 8 day entries, which matches pending's window. With a map from
                // pending, they are the oldest first.
                days.entries.take(8).forEach { (day, metrics) ->
                    add(buildJsonObject {
                        put("day", day)
                        put("metrics", buildJsonObject {
                            // Each value is clamped again to the range 0 to MAX_PER_DAY, even if
                            // it did not come from count.
                            metrics.forEach { (name, n) -> put(name, n.coerceIn(0, MAX_PER_DAY)) }
                        })
                    })
                }
            })
        }.toString()
    }
}
