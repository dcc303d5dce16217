/*
 * Walks the first run. With onboardingDone reset, the launch shows onboarding and the notification
 * channel already exists. Three Next taps pass the later pages, and Get started stores the flag
 * and requests the notification permission. A second launch then opens the site's base URL with no
 * onboarding.
 */
package com.garvevex.app

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevex.app.data.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun firstRunWalksOnboardingThenLaterRunsOpenTheHomePage() {
        resetSettings(onboardingDone = false)
        compose.launch(launcherIntent(), "Read").use { scenario ->
            val manager = app.getSystemService(NotificationManager::class.java)
            assertNotNull(manager.getNotificationChannel(app.getString(R.string.notification_channel_id)))

            // Each Next tap must reveal the next title, in this order.
            listOf("Write", "Your account", "Notifications").forEach { title ->
                compose.onNodeWithText("Next").performClick()
                compose.onNodeWithText(title).assertExists()
            }
            compose.onNodeWithText("Get started").performClick()
            // The flag is written asynchronously, so the test polls the stored settings until it
            // turns true.
            compose.waitFor { runBlocking { SettingsRepository(app).settings.first().onboardingDone } }
            scenario.onActivity {
                val asked = shadowOf(it).lastRequestedPermission
                // single() also requires that the request asked for exactly one permission.
                assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
            }
        }
        compose.launch(launcherIntent(), "Home").use { scenario ->
            scenario.onActivity { assertEquals(BuildConfig.BASE_URL, shadowOf(it.webView()).lastLoadedUrl) }
            compose.onNodeWithText("Get started").assertDoesNotExist()
        }
    }
}
