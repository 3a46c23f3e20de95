/*
 * Manages opt-in push notifications built on Firebase Cloud Messaging. It keeps a flag, the last
 * config, the token and a state string in a private SharedPreferences file, and `status` watches
 * that state. `setEnabled` records the user's choice and calls `sync`. Under a mutex, `sync`
 * either drops the token when posting is impossible, or fetches a push config over HTTPS, starts
 * the default Firebase app, gets a token and subscribes to language topics. `show` posts a message
 * once per campaign and may queue `PushImageWorker`, while `addImage` repaints that same
 * notification only while `isCurrent` holds.
 */
package com.raldarel.app.core.push

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.raldarel.app.core.work.Notifications
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PushNotifications(
    private val context: Context,
) {
    /**
     * Holds the keys enabled, state, token, config, active and recent; every read and write in
     * this class goes through this one file.
     */
    private val prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE)
    /**
     * Makes whole `sync` runs take turns, so quick on/off toggles cannot interleave token and
     * topic calls.
     */
    private val mutex = Mutex()
    /**
     * Each call, body read included, is capped at 15 seconds; a redirect is not followed, so a 3xx
     * response fails `check(isSuccessful)`.
     */
    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).followRedirects(false).build()
    /**
     * Emits the current state when collected, then again on each write of "state";
     * distinctUntilChanged drops repeats such as two "retry" writes in a row.
     */
    val status: Flow<String> = callbackFlow {
        trySend(state)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "state") trySend(state)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The listener lives only as long as a collector; cancelling collection unregisters it.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    val enabled: Boolean get() = prefs.getBoolean("enabled", false)
    val state: String get() = prefs.getString("state", "off") ?: "off"
    val deviceToken: String? get() = prefs.getString("token", null)

    /**
     * Rebuilds Firebase at startup from the config last saved by `sync`, with no network call;
     * parse or `require` failures are swallowed, leaving Firebase uninitialized.
     */
    fun initializeCached() {
        if (!enabled) return
        runCatching {
            // This return leaves `initializeCached` itself, because runCatching takes an inline
            // lambda.
            val config = prefs.getString("config", null) ?: return
            initialize(JSONObject(config))
        }
    }

    /**
     * Throws IllegalArgumentException if the config names another package, or if an already
     * running default app has a different application or project id.
     */
    private fun initialize(config: JSONObject): FirebaseMessaging {
        require(config.getString("packageName") == context.packageName)
        val options = FirebaseOptions.Builder()
            .setApplicationId(config.getString("applicationId"))
            .setApiKey(config.getString("apiKey"))
            .setProjectId(config.getString("projectId"))
            .setGcmSenderId(config.getString("senderId"))
            .build()
        // Reuses an existing default app, since initializing the same name twice throws.
        val app = FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
            ?: FirebaseApp.initializeApp(context, options)
        require(
            app.options.applicationId == options.applicationId &&
                app.options.projectId == options.projectId,
        )
        // Auto-init stays off, so a token exists only when `sync` asks for one.
        return FirebaseMessaging.getInstance().also { it.isAutoInitEnabled = false }
    }

    suspend fun setEnabled(value: Boolean) {
        prefs.edit {
            putBoolean("enabled", value)
            // "connecting" is written before `sync` runs, so observers see progress at once;
            // `sync` then overwrites it.
            putString("state", if (value) "connecting" else "off")
        }
        if (!value) {
            prefs.edit { remove("active") }
            WorkManager.getInstance(context).cancelUniqueWork("push-artwork")
            NotificationManagerCompat.from(context).cancel(PUSH_NOTIFICATION_ID)
        }
        sync()
    }

    suspend fun sync() = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                // If any gate fails, the token is deleted; state becomes "permission" when the
                // user wants push but the app cannot post, and "off" otherwise.
                if (!enabled || !Notifications.canPost(context) || !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    // FirebaseMessaging is touched only when a default app exists, since
                    // getInstance needs one.
                    FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }?.let {
                        FirebaseMessaging.getInstance().also { messaging -> messaging.isAutoInitEnabled = false }.deleteToken().awaitResult()
                    }
                    prefs.edit { remove("token"); putString("state", if (enabled) "permission" else "off") }
                    return@withContext
                }
                val base = "https://console.example".trimEnd('/')
                require(base.startsWith("https://"))
                val response = http.newCall(Request.Builder().url("$base/api/v1/mobile/push-config").build()).execute()
                val bytes = response.use {
                    check(it.isSuccessful)
                    val body = it.body
                    // contentLength is -1 when the length is unknown and passes here; the loop
                    // below then enforces the cap.
                    require(body.contentLength() <= 16_384)
                    body.byteStream().use { stream ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(1024)

                        // Stop one byte past the local limit. That catches
                        // chunked or dishonest responses without letting them
                        // grow without bound.
                        while (out.size() <= 16_384) {
                            // At 16,384 bytes this asks for one more byte: a 16,384-byte body gets
                            // -1 and breaks, while a longer one reaches 16,385 and fails the
                            // require below.
                            val read = stream.read(buffer, 0, minOf(buffer.size, 16_385 - out.size()))
                            if (read < 0) break
                            out.write(buffer, 0, read)
                        }
                        out.toByteArray()
                    }
                }
                require(bytes.size <= 16_384)
                val c = JSONObject(bytes.toString(Charsets.UTF_8))
                // The server reports push as not set up, so state is "unavailable" and Firebase is
                // never started.
                if (!c.optBoolean("configured")) {
                    prefs.edit { putString("state", "unavailable") }
                    return@withContext
                }
                val messaging = initialize(c)
                // Saved only after `initialize` accepted it, so `initializeCached` never reloads a
                // rejected config.
                prefs.edit { putString("config", c.toString()) }
                val token = messaging.token.awaitResult()
                // `setEnabled(false)` can write prefs while the token fetch suspends; the token is
                // then deleted instead of stored.
                if (!enabled) {
                    messaging.deleteToken().awaitResult()
                    prefs.edit { putString("state", if (enabled) "retry" else "off") }
                    return@withContext
                }
                val language = context.resources.configuration.locales[0]?.language
                // Any locale other than Arabic, or none, maps to "en"; a French device joins
                // raldarel_all and raldarel_en and leaves raldarel_ar.
                val current = if (language == "ar") "ar" else "en"
                val other = if (current == "ar") "en" else "ar"
                // Leaving the other language first stops a device from receiving both after a
                // locale change.
                messaging.unsubscribeFromTopic("raldarel_$other").awaitResult()
                messaging.subscribeToTopic("raldarel_all").awaitResult()
                messaging.subscribeToTopic("raldarel_$current").awaitResult()
                // The token is stored, and state set to "ready", only after all three topic calls
                // succeed.
                prefs.edit { putString("token", token); putString("state", "ready") }
            } catch (_: TimeoutCancellationException) {
                prefs.edit { putString("state", if (enabled) "retry" else "off") }
            } catch (e: CancellationException) {
                // Caller cancellation propagates instead of becoming "retry"; the timeout subtype
                // is caught first above.
                throw e
            } catch (_: Exception) {
                // HTTP, size, JSON, require and Firebase task failures all end here as "retry"
                // while enabled.
                prefs.edit { putString("state", if (enabled) "retry" else "off") }
            }
        }
    }

    /**
     * Returns true only when a notification was posted.
     */
    fun show(data: Map<String, String>): Boolean {
        if (!enabled || !Notifications.canPost(context)) return false
        val title = data["title"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 100 } ?: return false
        val body = data["body"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 700 } ?: return false
        // Accepts exactly 36 characters of hex digits or hyphens; hyphen positions are not
        // checked.
        val id = data["campaign_id"]?.takeIf { Regex("[a-fA-F0-9-]{36}").matches(it) } ?: return false
        val route = safeRoute(data["route"])
        // The lock stops two copies of one campaign from both passing the seen check; `addImage`
        // shares it.
        synchronized(this) {
            // Each campaign is shown at most once; the last 50 ids are remembered.
            val seen = prefs.getString("recent", "")!!.split(',').filter { it.isNotEmpty() }
            if (id in seen) return false
            // Marks which campaign the artwork job may update; a newer `show` overwrites it, so an
            // older job's `addImage` does nothing.
            prefs.edit { putString("active", id) }
            val action = PushLinks.action(data["action_url"])
            val label = data["action_label"]?.takeIf { it.isNotBlank() && it.length <= 40 }
            Notifications.push(context, PUSH_NOTIFICATION_ID, title, body, route, null, action, label)
            // Worker input carries enough text to rebuild the notification, and REPLACE drops an
            // earlier campaign's job; with no usable image, any pending job is cancelled so a
            // stale picture cannot land here.
            PushLinks.image(data["image_url"], "https://console.example")?.let {
                val input = mapOf("campaign_id" to id, "title" to title, "body" to body, "route" to route, "image_url" to it) +
                    (action?.let { link -> mapOf("action_url" to link) } ?: emptyMap()) +
                    (label?.let { text -> mapOf("action_label" to text) } ?: emptyMap())
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "push-artwork",
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(PushImageWorker::class.java).setInputData(Data.Builder().apply { input.forEach { putString(it.key, it.value) } }.build()).build(),
                )
            } ?: WorkManager.getInstance(context).cancelUniqueWork("push-artwork")
            // With 50 ids stored, takeLast(49) drops the oldest before the new id is appended, so
            // the list stays at 50.
            prefs.edit { putString("recent", (seen.takeLast(49) + id).joinToString(",")) }
            return true
        }
    }

    /**
     * False once the user dismisses the notification or a newer campaign becomes active.
     */
    fun isCurrent(id: String): Boolean =
        enabled && prefs.getString("active", null) == id && Notifications.canPost(context) &&
            context.getSystemService(NotificationManager::class.java).activeNotifications.any { it.id == PUSH_NOTIFICATION_ID }

    /**
     * Re-posting under the same id replaces the text-only notification in place; stale ids or
     * missing text are silently ignored.
     */
    fun addImage(id: String, image: Bitmap, data: Map<String, String>) {
        synchronized(this) {
            if (!isCurrent(id)) return
            val title = data["title"] ?: return
            val body = data["body"] ?: return
            Notifications.push(
                context,
                PUSH_NOTIFICATION_ID,
                title,
                body,
                safeRoute(data["route"]),
                image,
                PushLinks.action(data["action_url"]),
                data["action_label"]?.takeIf { it.isNotBlank() && it.length <= 40 },
            )
        }
    }

    companion object {
        /**
         * One shared id, so each new campaign replaces the previous one instead of stacking.
         */
        const val PUSH_NOTIFICATION_ID = 90300
        /**
         * Anything outside the allow-list, null included, becomes "home"; `!!` cannot fail because
         * null is not in the set.
         */
        fun safeRoute(route: String?) =
            if (route in setOf("home", "recover", "downloads", "tools", "settings")) route!! else "home"
    }
}
