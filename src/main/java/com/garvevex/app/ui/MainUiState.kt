package com.garvevex.app.ui

import com.garvevex.app.ui.screens.MainTab

/** A page that failed to load: the WebView's error code and a text for the user. */
data class LoadError(val code: Int, val message: String)

/** What the main screen shows; the defaults are those of a fresh screen. */
data class MainUiState(
    val isOnline: Boolean = true,
    val loading: Boolean = false,
    val progress: Int = 0,
    val url: String = "",
    val error: LoadError? = null,
    val selectedWebTab: MainTab = MainTab.HOME,
    val webKey: Int = 0,
    val settingsOpen: Boolean = false,
    val updateDownloaded: Boolean = false,
)
