package com.garvevex.app.ui.screens

import com.garvevex.app.data.ThemeMode

/** Callbacks for the app settings screen. */
class SettingsActions(
    val onThemeChange: (ThemeMode) -> Unit,
    val onNotificationsChange: (Boolean) -> Unit,
    val onClearCache: () -> Unit,
    val onPrivacyPolicy: () -> Unit,
    val onContactSupport: () -> Unit,
    val onRateApp: () -> Unit,
    val onShareApp: () -> Unit,  // Share this app
)
