package com.garvevex.app.data

/** User-selectable appearance. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
