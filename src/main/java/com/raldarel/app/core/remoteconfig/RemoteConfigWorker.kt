package com.raldarel.app.core.remoteconfig

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.raldarel.app.RaldaRelApp
import java.util.concurrent.TimeUnit

/**
 * Refreshes the app's remote config in the background (the app itself refreshes only once per
 * cold start). A transient network failure is retried with backoff; every other outcome waits for
 * the next period.
 */
class RemoteConfigWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        when ((applicationContext as RaldaRelApp).container.remoteConfig.refresh()) {
            RemoteConfigRepository.RefreshResult.Offline -> Result.retry()
            else -> Result.success()
        }

    companion object {
        private const val NAME = "remote-config-refresh"

        /** One periodic refresh per install; KEEP leaves an already scheduled one untouched. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<RemoteConfigWorker>(6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
