/*
 * Checks where each kind of URL ends up: link clicks through the installed WebViewClient, page
 * popups through the WebChromeClient, URLs in launch and new intents, and the sign-in link the app
 * handles itself. Results are read from Robolectric shadows: the WebView's last loaded URL or
 * evaluated script, started activities and shown toasts.
 */
package com.garvevex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialResponse
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevex.app.ui.screens.MainTab
import com.garvevex.app.util.EXTRA_URL
import com.garvevex.app.util.LinkRouter
import com.garvevex.stubs.CredentialServiceStandIn
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class RoutingTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val page = BuildConfig.BASE_URL + "article/deep-link"

    @Test
    fun linksAreRoutedByTheirKind() {
        val activity = compose.launchMain().activity
        val web = activity.webView()
        fun route(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))
        // nextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous call.
        fun started() = shadowOf(activity).nextStartedActivity

        // Site pages, http on the site host, blob: URLs and data: URLs stay in the WebView and
        // start nothing.
        assertFalse(route(page))
        assertFalse(route("http://${BuildConfig.SITE_HOST}/news"))
        assertFalse(route("blob:${BuildConfig.BASE_URL}1234"))
        assertFalse(route("data:text/plain,hi"))
        assertNull(started())

        // A foreign https page opens as a Custom Tab, which the session extra marks.
        assertTrue(route("https://other.example/page"))
        with(started()) {
            assertEquals("https://other.example/page", dataString)
            assertTrue(hasExtra(CustomTabsIntent.EXTRA_SESSION))
        }
        // mailto: becomes a SENDTO intent, and tel: becomes a VIEW intent.
        assertTrue(route("mailto:help@other.example"))
        assertEquals(Intent.ACTION_SENDTO, started().action)
        assertTrue(route("tel:123"))
        assertEquals(Intent.ACTION_VIEW, started().action)

        // The target app is not installed; only a browser for the fallback is.
        shadowOf(app).checkActivities(true)
        // checkActivities(true) makes starting an intent fail when nothing resolves it, so only
        // the browser registered here can take the fallback URL.
        val fallback = Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/app"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(fallback, browser)
        // The intent: URL names an app that is not present. Its percent-encoded
        // browser_fallback_url decodes to the address the browser is given.
        assertTrue(route("intent://open#Intent;scheme=otherapp;package=com.other.app;S.browser_fallback_url=https%3A%2F%2Fother.example%2Fapp;end"))
        assertEquals("https://other.example/app", started().dataString)

        // The tabs' pages belong to the site that the router keeps in the WebView.
        val router = LinkRouter(activity)
        MainTab.entries.filter { it != MainTab.REFERRALS }.forEach { tab ->
            assertTrue(router.isInternal(Uri.parse(tab.url)))
            assertEquals(tab, MainTab.fromUrl(tab.url))
        }
    }

    @Test
    fun popupsFromThePageAreRoutedLikeLinks() {
        val activity = compose.launchMain().activity
        val web = activity.webView()
        // Raises a window request the way a WebView makes one. onCreateWindow gets a message
        // carrying a WebViewTransport, and when it returns true the new WebView is read back from
        // the transport.
        fun popup(gesture: Boolean): WebView? {
            val transport = web.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
            return if (shadowOf(web).webChromeClient.onCreateWindow(web, false, gesture, message)) transport.webView else null
        }
        // A popup without a user gesture is refused.
        assertNull(popup(gesture = false))

        val foreign = popup(gesture = true)!!
        // A foreign link in a popup leaves the app just as a clicked one does.
        assertTrue(shadowOf(foreign).webViewClient.shouldOverrideUrlLoading(foreign, request("https://other.example/ad")))
        assertEquals("https://other.example/ad", shadowOf(activity).nextStartedActivity.dataString)

        val own = popup(gesture = true)!!
        // When a popup starts on a site page, that page moves into the main WebView instead.
        shadowOf(own).webViewClient.onPageStarted(own, page, null)
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        // Idling the main looper runs the pending work that destroys both popups.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(foreign).wasDestroyCalled() && shadowOf(own).wasDestroyCalled())
    }

    @Test
    fun coldStartOpensOnlySiteHttpsUrlsFromTheIntent() {
        // Launches the activity, reads what the WebView loaded, and closes the scenario before the
        // next start.
        fun coldStart(intent: Intent) = compose.launchMain(intent).use { shadowOf(it.activity.webView()).lastLoadedUrl }
        assertEquals(page, coldStart(launcherIntent().putExtra(EXTRA_URL, page)))
        assertEquals(page, coldStart(Intent(Intent.ACTION_VIEW, Uri.parse(page)).setClassName(app, MainActivity::class.java.name)))
        // A foreign host, or plain http on the site host, is refused, and the base URL opens
        // instead.
        assertEquals(BuildConfig.BASE_URL, coldStart(launcherIntent().putExtra(EXTRA_URL, "https://other.example/x")))
        assertEquals(BuildConfig.BASE_URL, coldStart(launcherIntent().putExtra(EXTRA_URL, "http://${BuildConfig.SITE_HOST}/x")))
    }

    @Test
    fun newIntentOpensItsUrlAndClosesSettings() {
        resetSettings(onboardingDone = true)
        // An ActivityController, unlike a scenario, can deliver newIntent to the running activity;
        // setup() takes it to resumed.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        compose.waitFor { compose.onAllNodesWithText("Home").fetchSemanticsNodes().isNotEmpty() }
        val web = controller.get().webView()
        compose.onNodeWithContentDescription("Settings").performClick()

        controller.newIntent(launcherIntent().putExtra(EXTRA_URL, "https://other.example/x"))
        // A refused URL leaves the screen as it was, with settings still open.
        compose.onNodeWithText("Appearance").assertExists()
        controller.newIntent(launcherIntent().putExtra(EXTRA_URL, page))
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        compose.onNodeWithText("Appearance").assertDoesNotExist()
    }

    @Test
    fun googleSignInPostsTheTokenAndEndsQuietlyOrWithAToast() {
        val activity = compose.launchMain().activity
        val web = activity.webView()
        // The sign-in link must be taken by the app rather than loaded.
        fun signIn() = assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(BuildConfig.BASE_URL + "auth/login/google")))

        // No provider on this host: one attempt however often the link is tapped, then the toast.
        signIn()
        signIn()
        compose.waitForIdle()
        assertEquals(1, shadowOf(app).shownToasts.size)
        assertEquals("Google sign-in failed. Please try again or use email and password.", ShadowToast.getTextOfLatestToast())

        // A user cancellation ends quietly, so the toast count stays at one.
        CredentialServiceStandIn.answer = { it.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "dismissed")) }
        signIn()
        compose.waitForIdle()
        assertEquals(1, shadowOf(app).shownToasts.size)

        val google = GoogleIdTokenCredential.Builder().setId("reader@example.com").setIdToken("id-token-1").build()
        // The token credential's type and data are wrapped in a platform Credential for the
        // response.
        CredentialServiceStandIn.answer = { it.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
        signIn()
        compose.waitForIdle()
        val script = shadowOf(web).lastEvaluatedJavascript
        // On success a script runs in the page. It names auth/google/one-tap and passes the token
        // in double quotes as the credential field.
        assertTrue(script.contains("auth/google/one-tap"))
        assertTrue(script.contains("'credential', \"id-token-1\""))
    }
}
