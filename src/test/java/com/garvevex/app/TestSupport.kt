/*
 * Helpers for Robolectric Compose tests of MainActivity. They wipe the app's DataStore settings,
 * mark the active network as reaching the internet, launch the activity, and then poll in real
 * time until the UI shows a given text. After launch they reach into the activity for its WebView
 * and view model. launchMain chains these steps, so settings and network are ready before the
 * activity starts. request builds a fixed GET request for feeding URLs to WebView clients.
 */
package com.garvevex.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garvevex.app.data.SettingsRepository
import com.garvevex.app.data.dataStore
import com.garvevex.app.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

val app: GarvevexApp get() = ApplicationProvider.getApplicationContext()

/** The intent the launcher sends. */
fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN)
    .addCategory(Intent.CATEGORY_LAUNCHER)
    .setClassName(app, MainActivity::class.java.name)

/** Stored settings as a fresh install has them, with onboarding done when asked. */
fun resetSettings(onboardingDone: Boolean) = runBlocking {
    // Clearing drops every key, so the onboarding flag is unset unless the next line sets it
    // again.
    app.dataStore.edit { it.clear() }
    if (onboardingDone) SettingsRepository(app).setOnboardingDone()
}

/** Launches MainActivity as the host does and waits until the UI shows [text]. */
fun ComposeTestRule.launch(intent: Intent, text: String): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch<MainActivity>(intent)
    // Launch returns only once the text has a semantics node, so callers can use the UI at once.
    waitFor { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    return scenario
}

/** Waits in real time, so that DataStore's IO thread can answer, for [condition]. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    // The 10 s limit is wall-clock time. A condition already true on entry returns without any
    // sleep.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        Thread.sleep(20)
        waitForIdle()
    }
}

/**
 * Depth-first search from the decor view returns the first WebView found. The !! turns a layout
 * without one into a NullPointerException.
 */
fun Activity.webView(): WebView = find(window.decorView)!!

private fun find(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
    else -> null
}

/** Launches MainActivity past onboarding, as a later run does, on a network that reaches the internet. */
fun ComposeTestRule.launchMain(intent: Intent = launcherIntent()): ActivityScenario<MainActivity> {
    resetSettings(onboardingDone = true)
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val internet = ShadowNetworkCapabilities.newInstance()
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // The capability is tied to whatever network is active now, so checks of activeNetwork report
    // internet access.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
    return launch(intent, "Home")
}

val ActivityScenario<MainActivity>.activity: MainActivity
    get() {
        // onActivity runs the block on the main thread and waits for it, so activity is assigned
        // before the return.
        lateinit var activity: MainActivity
        onActivity { activity = it }
        return activity
    }

/**
 * The provider uses the activity's own ViewModelStore, so it hands back the instance the activity
 * already holds, not a new one.
 */
val MainActivity.viewModel: MainViewModel get() = ViewModelProvider(this)[MainViewModel::class.java]

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    // Only the URL and main-frame flag vary. Every request is a GET with a gesture, no redirect
    // and no headers.
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
