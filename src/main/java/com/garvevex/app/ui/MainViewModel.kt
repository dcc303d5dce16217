/*
 * Keeps the main screen's UI state in one MutableStateFlow that is updated by WebView callbacks,
 * connectivity changes and settings or update actions, and exposes the repository's persisted
 * settings as a StateFlow. The init block collects connectivity for the whole life of the view
 * model, and each move from offline to online emits a reconnected event. Settings writes run in
 * viewModelScope and return their Job, so callers can wait for the write to finish.
 */
package com.garvevex.app.ui

import android.app.Application
import android.webkit.WebViewClient
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevex.app.data.AppSettings
import com.garvevex.app.data.SettingsRepository
import com.garvevex.app.data.ThemeMode
import com.garvevex.app.ui.screens.MainTab
import com.garvevex.app.util.ConnectivityObserver
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val repository = SettingsRepository(app)
    private val connectivity = ConnectivityObserver(app)

    /** Settings, shared eagerly; null until the first value is read. */
    val settings: StateFlow<AppSettings?> = repository.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * isOnline starts from an immediate check, so the first state is right before the connectivity
     * flow emits anything.
     */
    private val _state = MutableStateFlow(MainUiState(isOnline = connectivity.isOnlineNow()))
    val state = _state.asStateFlow()

    /** Emits whenever we transition offline → online. */
    private val _reconnected = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val reconnected = _reconnected.asSharedFlow()

    init {
        viewModelScope.launch {
            connectivity.isOnline.collect { online ->
                val wasOffline = !_state.value.isOnline
                _state.update { it.copy(isOnline = online) }
                // tryEmit does not suspend, and the buffer of one lets it succeed while a
                // collector is busy. With replay at zero, an event that no collector receives is
                // dropped.
                if (online && wasOffline) _reconnected.tryEmit(Unit)
            }
        }
    }

    // ----- WebView callbacks -----

    fun onPageStarted(url: String) {
        _state.update { it.copy(loading = true, progress = 0, url = url, error = null) }
    }

    fun onPageFinished(url: String) {
        _state.update { it.copy(loading = false, url = url) }
    }

    fun onProgress(progress: Int) {
        // Loading ends only at 100, so a progress of 40 keeps loading true, and 100 sets it false
        // even before onPageFinished runs.
        _state.update { it.copy(progress = progress, loading = progress < 100) }
    }

    /** Tracks the URL from the WebView and the bottom-tab highlight derived from it. */
    fun onUrlChanged(url: String) {
        _state.update { state ->
            // Only switch the bottom-tab highlight when the URL names an actual tab;
            // otherwise keep the last one.
            val tab = MainTab.fromUrl(url) ?: state.selectedWebTab
            state.copy(url = url, selectedWebTab = tab)
        }
    }

    fun onError(error: LoadError) {
        _state.update { it.copy(error = error, loading = false) }
    }

    fun onRenderProcessGone() {
        _state.update {
            it.copy(
                error = LoadError(WebViewClient.ERROR_UNKNOWN, "The page stopped responding."),
                webKey = it.webKey + 1,
            )
        }
    }

    fun recheckConnectivity() {
        // The immediate check changes only isOnline and never emits reconnected, unlike the
        // collector in init.
        _state.update { it.copy(isOnline = connectivity.isOnlineNow()) }
    }

    fun openSettings() = _state.update { it.copy(settingsOpen = true) }
    fun closeSettings() = _state.update { it.copy(settingsOpen = false) }

    /** Marks that an update has finished downloading. */
    fun onUpdateDownloaded() = _state.update { it.copy(updateDownloaded = true) }

    /** Clears the pending-update flag once the prompt has been shown. */
    fun onUpdatePromptShown() = _state.update { it.copy(updateDownloaded = false) }

    // ----- settings actions -----

    fun finishOnboarding(): Job =
        viewModelScope.launch { repository.setOnboardingDone() }

    /**
     * The returned Job completes once the repository write has finished.
     */
    fun setNotificationsEnabled(enabled: Boolean): Job =
        viewModelScope.launch { repository.setNotificationsEnabled(enabled) }

    fun setThemeMode(mode: ThemeMode): Job =
        viewModelScope.launch { repository.setThemeMode(mode) }
}
