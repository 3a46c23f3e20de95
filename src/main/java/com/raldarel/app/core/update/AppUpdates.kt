/*
 * Wraps the Play Core app update manager and publishes update progress as a StateFlow of State
 * values. check() must run first: it rejects builds whose installer is not the Play Store,
 * registers the install listener, and caches the fetched AppUpdateInfo that both start methods
 * need. Progress and completion of a download then arrive through the listener, and
 * completeInstall finishes a downloaded flexible update.
 */
package com.raldarel.app.core.update

import android.content.Context
import android.os.Build

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-app update via the Google Play Core SDK — flexible and immediate updates.
 * Reports [State.Unavailable] when not installed from Play (sideloads/OEM builds).
 */
class AppUpdates(private val context: Context) {

	/**
	 * Checking, Latest and Unavailable are set only by check(); Downloading comes only from the
	 * install listener, while Downloaded can come from either.
	 */
	sealed interface State {
		data object Idle : State
		data object Checking : State

		/** Update available, download not started yet */
		data class Available(val versionCode: Int) : State
		data class Downloading(val percent: Int) : State

		/** Downloaded and waiting for the restart to install */
		data object Downloaded : State
		data object Latest : State
		data object Unavailable : State
	}

	/**
	 * Created on first use, so a build that fails the installer test in check() never creates a
	 * manager there.
	 */
	private val manager by lazy { AppUpdateManagerFactory.create(context) }

	private val _state = MutableStateFlow<State>(State.Idle)
	val state: StateFlow<State> = _state.asStateFlow()

	/** Whether the update prompt was dismissed during this app session */
	var dismissedThisSession = false

	/**
	 * Holds the last successful fetch; while it is null, both start methods return without doing
	 * anything.
	 */
	private var info: AppUpdateInfo? = null

	private val listener = InstallStateUpdatedListener { s ->
		when (s.installStatus()) {
			InstallStatus.DOWNLOADING -> {
				// Integer division: 3,500 of 10,000 bytes gives 35; a total of zero or less
				// reports 0 instead of dividing by zero.
				val total = s.totalBytesToDownload()
				_state.value = State.Downloading(
					if (total > 0) (s.bytesDownloaded() * 100 / total).toInt() else 0
				)
			}

			InstallStatus.DOWNLOADED -> _state.value = State.Downloaded
			// A failed or canceled download falls back to Available with the cached version code,
			// or to Idle if no info was ever fetched.
			InstallStatus.FAILED, InstallStatus.CANCELED ->
				_state.value = info?.let { State.Available(it.availableVersionCode()) } ?: State.Idle

			else -> Unit
		}
	}

	private fun installedFromPlay(): Boolean = try {
		val pm = context.packageManager
		val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			pm.getInstallSourceInfo(context.packageName).installingPackageName
		} else {
			@Suppress("DEPRECATION")
			pm.getInstallerPackageName(context.packageName)
		}
		installer == "com.android.vending"
	} catch (e: Throwable) {
		// Any exception from the package lookup counts as not installed from Play.
		false
	}

	/** Checks for an update; works only for builds installed from Google Play */
	fun check() {
		if (!installedFromPlay()) {
			_state.value = State.Unavailable
			return
		}
		_state.value = State.Checking
		// Registering here lets the listener above update state during a download started later.
		manager.registerListener(listener)
		manager.appUpdateInfo
			.addOnSuccessListener { i ->
				info = i
				// An update already downloaded in an earlier session wins first. An update counts
				// as Available only if the flexible type is allowed, so an immediate-only update
				// reports Latest even though immediateAllowed() may return true.
				_state.value = when {
					i.installStatus() == InstallStatus.DOWNLOADED -> State.Downloaded

					i.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
							i.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) ->
						State.Available(i.availableVersionCode())

					else -> State.Latest
				}
			}
			.addOnFailureListener { _ -> _state.value = State.Unavailable }
	}

	fun startFlexible(launcher: ActivityResultLauncher<IntentSenderRequest>) {
		// The launcher receives the result of the Play update flow.
		val i = info ?: return
		manager.startUpdateFlowForResult(
			i,
			launcher,
			AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
		)
	}

	/**
	 * Meant for the Downloaded state; it hands the downloaded update to Play to install.
	 */
	fun completeInstall() {
		manager.completeUpdate()
	}

	/** True when an update is available and Play allows the immediate flow for it */
	fun immediateAllowed(): Boolean = info?.let {
		it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
				it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
	} ?: false

	fun startImmediate(launcher: ActivityResultLauncher<IntentSenderRequest>) {
		val i = info ?: return
		// The allowed type is checked again against the cached info, so an immediate flow Play
		// does not permit is never started.
		if (immediateAllowed()) {
			manager.startUpdateFlowForResult(
				i,
				launcher,
				AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
			)
		}
	}
}
