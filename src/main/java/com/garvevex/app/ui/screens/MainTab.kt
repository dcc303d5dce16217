package com.garvevex.app.ui.screens

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector
import com.garvevex.app.BuildConfig
import java.util.Locale

/**
 * The five bottom-bar navigation targets.
 *
 * [fromUrl] never produces [REFERRALS]; it shares its path with [ACCOUNT].
 */
enum class MainTab(val label: String, val icon: ImageVector, val path: String) {
    HOME("Home", Icons.Filled.Home, "/"),
    READING("Reading", Icons.Filled.AutoStories, "/article"),
    ACCOUNT("My Account", Icons.Filled.Person, "/my-account"),
    WRITING("Writing", Icons.Filled.EditNote, "/become-an-author"),
    REFERRALS("Referrals", Icons.Filled.Groups, "/my-account");

    /** Canonical site URL for this tab. */
    val url: String get() = "${BuildConfig.BASE_URL.trimEnd('/')}$path"

    companion object {
        private val readingPaths = listOf("/article", "/news", "/health-articles", "/gallery")
        private val writingPaths = listOf("/become-an-author", "/write-for-us")

        /**
         * Matches a path equal to a prefix or lying below it after a slash, so "/news/today"
         * counts as "/news" but "/newsletter" does not.
         */
        private fun Uri.under(prefixes: List<String>): Boolean {
            val p = path.orEmpty()
            return prefixes.any { p == it || p.startsWith("$it/") }
        }

        /**
         * Active tab for a navigated URL. Subpages inherit (highlight follows the
         * SECTION). Unknown pages → null (highlight nothing).
         */
        fun fromUrl(url: String): MainTab? {
            val uri = Uri.parse(url)
            // The host is lowercased with Locale.ROOT so letter case in the URL does not matter; a
            // URL without a host also returns null here.
            if (uri.host?.lowercase(Locale.ROOT) != BuildConfig.SITE_HOST) return null
            val p = uri.path.orEmpty()
            return when {
                p.isEmpty() || p == "/" -> HOME
                uri.under(readingPaths) -> READING
                uri.under(listOf("/my-account")) -> ACCOUNT
                uri.under(writingPaths) -> WRITING
                else -> null
            }
        }
    }
}
