package com.garvevex.app.data

/** Typed view of the locally persisted app settings. */
data class AppSettings(
    val onboardingDone: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
)
