/*
 * Drives a flexible Google Play in-app update and calls onDownloaded when the update is ready to
 * install. check registers an install-state listener and queries update info; an
 * already-downloaded update triggers the callback at once, otherwise an available flexible update
 * starts the Play flow through the activity result launcher. The caller then invokes
 * completeUpdate to install and release to drop the listener.
 */
package com.garvevex.app.util

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Minimal in-app updates via Google Play Core.
 *  - FLEXIBLE flow for new versions; notifies once the update is downloaded.
 */
class InAppUpdater(
    activity: ComponentActivity,
    private val onDownloaded: () -> Unit,
) {
    private val manager: AppUpdateManager = AppUpdateManagerFactory.create(activity)

    /**
     * Registered at construction because activity result launchers must be registered before the
     * activity is started; the result is ignored since progress arrives through the listener.
     */
    private val launcher: ActivityResultLauncher<IntentSenderRequest> = activity.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { /* result handled via install state listener */ }

    private val listener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) onDownloaded()
    }

    fun check() {
        manager.registerListener(listener)
        manager.appUpdateInfo
            .addOnSuccessListener { info ->
                when {
                    info.installStatus() == InstallStatus.DOWNLOADED -> onDownloaded()
                    info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> runCatching {
                        // runCatching swallows any exception from starting the flow, so a failed
                        // launch leaves no update running and reports no error.
                        manager.startUpdateFlowForResult(
                            info,
                            launcher,
                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                        )
                    }
                }
            }
            .addOnFailureListener { /* no Play Store / unsupported — safe to ignore */ }
    }

    fun completeUpdate() {
        manager.completeUpdate()
    }

    fun release() = manager.unregisterListener(listener)
}
