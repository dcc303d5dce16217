package com.garvevex.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so pages can only be built within this file.
 */
private data class OnboardingPage(
    val icon: ImageVector,
    val title: String,
    val body: String,
)
