/*
 * Exercises the main screen by calling the WebViewClient and WebChromeClient that the activity
 * installed on its WebView, as the WebView itself would. It then checks view model state, the
 * Compose tree and what Robolectric shadows record: loaded URLs, reload and back counts, started
 * activities and toasts. Each test launches its own activity.
 */
package com.garvevex.app

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevex.app.data.SettingsRepository
import com.garvevex.app.data.ThemeMode
import com.garvevex.app.ui.screens.MainTab
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.garvevex.app.util.CONTACT_URL
import com.garvevex.app.util.InAppUpdater
import com.garvevex.app.util.PRIVACY_POLICY_URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val articleUrl = BuildConfig.BASE_URL + "article/first-post"

    @Test
    fun pageEventsDriveProgressAndTheLastUrlSurvivesRecreation() {
        val scenario = compose.launchMain()
        val activity = scenario.activity
        val web = activity.webView()
        // The shadow exposes the client the activity set, so page events can be raised without any
        // network.
        val client = shadowOf(web).webViewClient
        val swipe = web.parent as SwipeRefreshLayout
        assertTrue(web.settings.userAgentString.endsWith(BuildConfig.UA_SUFFIX))

        // The spinner is turned on first, so the check after onPageFinished shows that the client
        // stopped it.
        swipe.isRefreshing = true
        client.onPageStarted(web, articleUrl, null)
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        // onPageStarted alone sets loading and url, and the chrome client's value of 40 reaches
        // progress unchanged.
        with(activity.viewModel.state.value) { assertTrue(loading); assertEquals(40, progress); assertEquals(articleUrl, url) }
        client.doUpdateVisitedHistory(web, articleUrl, false)
        client.onPageFinished(web, articleUrl)
        assertFalse(activity.viewModel.state.value.loading)
        assertFalse(swipe.isRefreshing)

        // recreate() destroys the activity and builds a new one with a new WebView. That WebView
        // must reopen articleUrl, the last page reported through history.
        scenario.recreate()
        compose.waitForIdle()
        assertEquals(articleUrl, shadowOf(scenario.activity.webView()).lastLoadedUrl)
    }

    @Test
    fun tabsLoadTheirPageAndTheHighlightFollowsTheSite() {
        val activity = compose.launchMain().activity
        val web = activity.webView()
        compose.onNodeWithText("Reading").performClick()
        assertEquals(MainTab.READING.url, shadowOf(web).lastLoadedUrl)

        // The highlight must stay on Reading as history moves to articleUrl and then to another
        // site page.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, articleUrl, false)
        compose.onNodeWithText("Reading").assertIsSelected()
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, BuildConfig.BASE_URL + "some/other-page", false)
        compose.onNodeWithText("Reading").assertIsSelected()
    }

    @Test
    fun loadErrorShowsItsTextAndRetryReloads() {
        val web = compose.launchMain().activity.webView()
        // An anonymous WebResourceError supplies a fixed code and description, the values a failed
        // host lookup would carry.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failing sub-resource must not bring up the error page.
        shadowOf(web).webViewClient.onReceivedError(web, request(articleUrl + "/pic.png", mainFrame = false), error)
        compose.onNodeWithText("Retry").assertDoesNotExist()

        shadowOf(web).webViewClient.onReceivedError(web, request(articleUrl), error)
        // The error page shows the description as given, not the code.
        compose.onNodeWithText("net::ERR_NAME_NOT_RESOLVED").assertExists()
        compose.onNodeWithText("Retry").performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun offlineShowsTheNoticeAndReconnectingReloads() {
        val activity = compose.launchMain().activity
        val web = activity.webView()
        // The shadow exposes the callbacks registered with ConnectivityManager, so network loss
        // and return can be fired by hand.
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val network = activity.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        compose.onNodeWithText("offline", substring = true).assertDoesNotExist()
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        compose.onNodeWithText("offline", substring = true).assertExists()

        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        compose.onNodeWithText("offline", substring = true).assertDoesNotExist()
        // Coming back online clears the banner and reloads the page exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun rendererCrashBringsANewWebViewAtTheLastPage() {
        val activity = compose.launchMain().activity
        val web = activity.webView()
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, articleUrl, false)
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // The client must report the crash as handled; waitForIdle then lets the screen compose
        // the new WebView.
        assertTrue(shadowOf(web).webViewClient.onRenderProcessGone(web, detail))
        compose.waitForIdle()
        val replacement = activity.webView()
        assertNotSame(web, replacement)
        // The dead WebView is destroyed, and the new one loads the page recorded before the crash.
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertEquals(articleUrl, shadowOf(replacement).lastLoadedUrl)
    }

    @Test
    fun settingsRowsDoTheirJobs() {
        val scenario = compose.launchMain()
        val activity = scenario.activity
        val web = activity.webView()
        val repository = SettingsRepository(app)
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Version ${BuildConfig.VERSION_NAME}").performScrollTo()

        tapSetting("Dark")
        // Setting writes are asynchronous, so each check polls the stored settings until the value
        // lands.
        compose.waitFor { runBlocking { repository.settings.first().themeMode == ThemeMode.DARK } }
        tapSetting("Push notifications")
        compose.waitFor { runBlocking { !repository.settings.first().notificationsEnabled } }
        // Turning notifications back on must request POST_NOTIFICATIONS, which is checked below as
        // the only permission asked.
        tapSetting("Push notifications")
        compose.waitFor { runBlocking { repository.settings.first().notificationsEnabled } }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        tapSetting("Clear cached data")
        assertTrue(shadowOf(web).wasClearCacheCalled())
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast())

        tapSetting("Rate the app")
        assertEquals("market://details?id=com.garvevex.app", shadowOf(activity).nextStartedActivity.dataString)
        tapSetting("Share App")
        // Share App goes through a chooser, and the wrapped intent's text must end with the
        // package id.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=com.garvevex.app"))

        // Site pages open in the WebView and close settings, so settings must be reopened before
        // the next row is tapped.
        tapSetting("Privacy policy")
        assertEquals(PRIVACY_POLICY_URL, shadowOf(web).lastLoadedUrl)
        compose.onNodeWithText("Appearance").assertDoesNotExist()
        compose.onNodeWithContentDescription("Settings").performClick()
        tapSetting("Contact support")
        assertEquals(CONTACT_URL, shadowOf(web).lastLoadedUrl)
        compose.onNodeWithText("Appearance").assertDoesNotExist()

        // After recreation the theme choice is read back from storage and shown as selected.
        scenario.recreate()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Dark").assertIsSelected()
    }

    /**
     * A row may lie outside the visible area, so each tap first scrolls its row into view.
     */
    private fun tapSetting(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun shareSendsTheCurrentPage() {
        val activity = compose.launchMain().activity
        val web = activity.webView()
        // Only onPageStarted is sent, so the shared URL comes from the state without any history
        // update.
        shadowOf(web).webViewClient.onPageStarted(web, articleUrl, null)
        compose.onNodeWithContentDescription("Share").performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the send intent, which carries the page URL as EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(articleUrl, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun downloadedUpdateOffersARestartThatCompletesIt() {
        val activity = compose.launchMain().activity
        // Play is absent here: the updater's manager is swapped for the library's own fake.
        val updater = MainActivity::class.java.getDeclaredField("updater").apply { isAccessible = true }.get(activity) as InAppUpdater
        val play = FakeAppUpdateManager(activity)
        InAppUpdater::class.java.getDeclaredField("manager").apply { isAccessible = true }.set(updater, play)
        // Offers an update with version code 2; check() must then bring up the confirmation
        // dialog.
        play.setUpdateAvailable(2)
        updater.check()
        compose.waitForIdle()
        assertTrue(play.isConfirmationDialogVisible)
        // FakeAppUpdateManager is then walked through acceptance, download start and download end,
        // which should raise the Restart snackbar.
        play.userAcceptsUpdate()
        play.downloadStarts()
        play.downloadCompletes()

        compose.onNodeWithText("Restart").performClick()
        // Restart completes the update, which FakeAppUpdateManager shows as the install splash,
        // and by then the flag is already cleared.
        assertTrue(play.isInstallSplashScreenVisible)
        assertFalse(activity.viewModel.state.value.updateDownloaded)
    }

    @Test
    fun backClosesSettingsThenGoesBackThenFinishes() {
        val activity = compose.launchMain().activity
        val web = activity.webView()
        compose.onNodeWithContentDescription("Settings").performClick()
        // The first back closes settings, and the second steps back in history without finishing.
        // The last one finishes the activity once no history is left.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Appearance").assertDoesNotExist()
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
