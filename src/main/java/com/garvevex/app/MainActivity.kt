/*
 * Hosts the app's WebView-based UI. onCreate holds the splash until settings load, then renders
 * onboarding or the main screen through Compose, while the shared WebController owns the page.
 * Launch intents, deep links and notification taps reach the WebView only as internal https URLs,
 * and the last URL survives recreation. As WebHost, it answers page file inputs with a system
 * chooser, optionally adding a camera capture that writes into a cache file, and returns the
 * picked URIs through one pending callback. Google sign-in gets an ID token natively, posts it
 * from inside the page and polls a page global for the outcome.
 */
package com.garvevex.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvevex.app.data.ThemeMode
import com.garvevex.app.push.NotificationHelper
import com.garvevex.app.ui.MainViewModel
import com.garvevex.app.ui.screens.MainScreen
import com.garvevex.app.ui.screens.OnboardingScreen
import com.garvevex.app.ui.screens.SettingsActions
import com.garvevex.app.ui.theme.GarvevexTheme
import com.garvevex.app.ui.web.WebController
import com.garvevex.app.ui.web.WebHost
import com.garvevex.app.util.CONTACT_URL
import com.garvevex.app.util.EXTRA_URL
import com.garvevex.app.util.GoogleSignIn
import com.garvevex.app.util.InAppUpdater
import com.garvevex.app.util.LinkRouter
import com.garvevex.app.util.PRIVACY_POLICY_URL
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.resume

/**
 * Implements WebHost so the WebView layer can hand file inputs to this activity; the same instance
 * is passed to MainScreen as host.
 */
class MainActivity : ComponentActivity(), WebHost {

    private val viewModel: MainViewModel by viewModels()
    /**
     * Created with each activity instance, so after recreation it starts fresh and only lastUrl is
     * put back from the saved state.
     */
    private val controller = WebController()
    /**
     * Both need the activity, so they are assigned in onCreate, before openFromIntent reads
     * router.
     */
    private lateinit var router: LinkRouter
    private lateinit var updater: InAppUpdater

    // Pending <input type=file> chooser callback and its camera capture target.
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept so launchChooser can build the picker intent later, after the camera permission result
     * comes back asynchronously.
     */
    private var fileParams: WebChromeClient.FileChooserParams? = null
    private var cameraFile: File? = null
    private var cameraUri: Uri? = null

    // "Continue with Google" flow: one attempt at a time.
    private var googleSignInRunning = false

    /**
     * Takes the pending callback once and clears it, so a late or repeated result is ignored.
     * parseResult gives null on cancel. Example: the camera returns RESULT_OK with no data, but
     * the temp file holds 2 MB, so uris becomes [captureUri]. If the user backs out of the camera,
     * the file is empty and null is delivered, which the page sees as a cancel.
     */
    private val chooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileCallback ?: return@registerForActivityResult
            fileCallback = null
            var uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            val capture = cameraFile
            val captureUri = cameraUri
            // Camera intents sometimes return null data; fall back to the file we asked them to write into.
            if (uris.isNullOrEmpty()
                && result.resultCode == RESULT_OK
                && capture != null
                && capture.length() > 0L
                && captureUri != null
            ) {
                uris = arrayOf(captureUri)
            }
            // Always answered, even with null, because WebView will not open another chooser for
            // this callback until it receives a value.
            callback.onReceiveValue(uris)
            // Only the references are cleared; the temp file stays in cache/uploads.
            cameraFile = null
            cameraUri = null
        }

    /**
     * The chooser opens whatever the user answers, and it includes the camera option only when
     * permission was granted.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            launchChooser(camera = granted)
        }

    /**
     * Launchers are field initializers because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate(); keep-on-screen holds the splash until settings load.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)

        // Polled while the splash is up; null means settings are not loaded yet, which is also
        // when setContent renders nothing.
        splash.setKeepOnScreenCondition { viewModel.settings.value == null }
        // LinkRouter gets a callback that starts the native Google flow in signInWithGoogle.
        router = LinkRouter(this) { signInWithGoogle() }
        // When a flexible update finishes downloading, the view model is told; MainScreen later
        // calls completeUpdate to install it.
        updater = InAppUpdater(this) { viewModel.onUpdateDownloaded() }

        // A null bundle means a fresh start. There, an internal intent URL wins over BASE_URL. On
        // recreation only lastUrl is restored, and the intent is not read again, so a rotation
        // does not reopen the launch link.
        if (savedInstanceState == null) {
            val fromIntent = openFromIntent(intent)
            if (!fromIntent) controller.load(BuildConfig.BASE_URL)
            updater.check() // Flexible in-app update — cold start only.
        } else {
            savedInstanceState.getString(KEY_LAST_URL)?.let { controller.lastUrl = it }
        }

        setContent {
            // Returning early leaves the window empty until the first settings value arrives,
            // matching the splash condition.
            val settings = viewModel.settings.collectAsStateWithLifecycle().value ?: return@setContent
            val dark = when (settings.themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }

            // edge-to-edge: status & nav bar icon contrast tracks the app theme.
            DisposableEffect(dark) {
                val style = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
                onDispose { }
            }

            GarvevexTheme(darkTheme = dark) {
                if (!settings.onboardingDone) {
                    // Completing onboarding is the first-run point where notification permission
                    // is requested.
                    OnboardingScreen {
                        viewModel.finishOnboarding()
                        requestNotificationPermission() // first run
                    }
                } else {
                    MainScreen(
                        viewModel = viewModel,
                        settings = settings,
                        controller = controller,
                        router = router,
                        host = this,
                        settingsActions = settingsActions(),
                        onShare = { text -> shareText(text) },
                        onCompleteUpdate = updater::completeUpdate,
                        onExitApp = { finish() },
                    )
                }
            }
        }
    }

    // Deep links and notification taps arriving on the existing instance.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent. Settings close only when the link
        // was loaded, so an external or non-https link leaves the current screen as it is.
        setIntent(intent)
        if (openFromIntent(intent)) viewModel.closeSettings()
    }

    override fun onResume() {
        super.onResume()
        // webView may be null until the main screen has composed it, hence the safe calls here and
        // in onPause.
        controller.webView?.onResume()
    }

    override fun onPause() {
        controller.webView?.onPause()
        CookieManager.getInstance().flush() // WebView keeps the session cookie; this persists it.
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // lastUrl may be null; getString then returns null on restore and the restore is skipped.
        outState.putString(KEY_LAST_URL, controller.lastUrl)
    }

    override fun onDestroy() {
        updater.release()
        super.onDestroy()
    }

    /** Opens an intent URL in the WebView if it's internal https; returns true when handled. */
    private fun openFromIntent(intent: Intent?): Boolean {
        val raw = intent?.data?.toString()
            ?: intent?.getStringExtra(EXTRA_URL)
            ?: return false
        val uri = Uri.parse(raw)
        if (uri.scheme == "https" && router.isInternal(uri)) {
            controller.load(uri.toString())
            return true
        }
        return false
    }

    // region Google sign-in <-> existing site endpoint

    private fun signInWithGoogle() {
        // Checked and set on the main thread; resetting in finally also clears it on cancellation.
        // The flag stays set through submitGoogleToken's polling, so token fetch plus polling
        // count as one attempt.
        if (googleSignInRunning) return
        googleSignInRunning = true
        lifecycleScope.launch {
            try {
                when (val result = GoogleSignIn(this@MainActivity).requestIdToken()) {
                    is GoogleSignIn.Result.Token -> submitGoogleToken(result.idToken)
                    // A cancel is silent; only Failure shows a message.
                    GoogleSignIn.Result.Cancelled -> Unit
                    is GoogleSignIn.Result.Failure ->
                        toast("Google sign-in failed. Please try again or use email and password.")
                }
            } finally {
                googleSignInRunning = false
            }
        }
    }

    /**
     * POSTs the Google ID token to the site's one-tap endpoint, carrying the CSRF
     * token and XHR header. On success the page redirects the WebView to the site.
     * The outcome is polled from a page global for up to 30 tries, 500 ms apart.
     */
    private suspend fun submitGoogleToken(idToken: String) {
        // Without a WebView nothing is posted and no message is shown.
        val web = controller.webView ?: return
        // JSONObject.quote turns the token into a quoted, escaped JavaScript string literal. The
        // global is set to 'pending' first, so polling can tell "not done yet" from a result. If
        // VrConfig is not defined on the page, the script throws before fetch and the global stays
        // 'pending'.
        val js = """
            (function(){
              window.__garvevexGoogle = 'pending';
              var meta = document.querySelector('meta[name="X-CSRF-TOKEN"]');
              var body = new URLSearchParams();
              body.append('credential', ${JSONObject.quote(idToken)});
              body.append(VrConfig.csrfTokenName, meta ? meta.getAttribute('content') : '');
              fetch(VrConfig.baseUrl + 'auth/google/one-tap', {
                method: 'POST', credentials: 'same-origin',
                headers: {'X-Requested-With': 'XMLHttpRequest'}, body: body
              }).then(function(r){ return r.json(); }).then(function(d){
                window.__garvevexGoogle = (d && d.result == 1) ? 'ok' : 'fail';
                if (d && d.result == 1) window.location.href = VrConfig.baseUrl;
              }).catch(function(){ window.__garvevexGoogle = 'fail'; });
            })();
            """.trimIndent()
        web.evaluateJavascript(js, null)

        // At most 30 × 500 ms, about 15 s. If the status is still pending after that, the method
        // returns with no message. evaluateJavascript yields JSON text, e.g. "\"ok\"", and
        // trimming the quotes leaves ok. An undefined global comes back as null, which matches
        // neither branch, so polling goes on.
        repeat(30) {
            delay(500)
            val status = suspendCancellableCoroutine<String> { cont ->
                web.evaluateJavascript("window.__garvevexGoogle") { value ->
                    cont.resume(value.orEmpty().trim('"'))
                }
            }
            when (status) {
                "ok" -> return
                "fail" -> {
                    toast("Couldn't sign in with Google. Please try again or use email and password.")
                    return
                }
            }
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    // endregion

    // region <input type=file> chooser

    override fun showFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams,
    ): Boolean {
        // WebView needs every callback answered, so an earlier chooser still waiting gets null
        // before this one replaces it.
        fileCallback?.onReceiveValue(null) // cancel any pending chooser before starting a new one
        fileCallback = callback
        fileParams = params

        val wantsImage = params.acceptTypes.all { it.isBlank() } ||
            params.acceptTypes.any { it.startsWith("image") }
        val hasCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

        when {
            // Not an image picker — plain file chooser, no camera.
            !wantsImage -> launchChooser(camera = false)
            // Already have camera permission — offer the camera option directly.
            hasCamera -> launchChooser(camera = true)
            // First use — ask; launchChooser runs from the result callback either way.
            else -> cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
        // Returning true tells WebView the chooser is handled and the callback will be called.
        return true
    }

    private fun launchChooser(camera: Boolean) {
        val params = fileParams ?: return
        val extraIntents = mutableListOf<Intent>()

        if (camera) {
            // If the temp file or FileProvider call throws, the camera option is left out and the
            // chooser still opens. The authority must match the FileProvider declared for this
            // app.
            runCatching {
                val dir = File(cacheDir, "uploads").apply { mkdirs() }
                val file = File.createTempFile("IMG_", ".jpg", dir)
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                cameraFile = file
                cameraUri = uri
                extraIntents += Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        }

        // EXTRA_INITIAL_INTENTS places the camera capture next to the picker built from the page's
        // params.
        val chooser = Intent(Intent.ACTION_CHOOSER)
            .putExtra(Intent.EXTRA_INTENT, params.createIntent())
            .putExtra(Intent.EXTRA_TITLE, "Choose a file")
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())

        try {
            chooserLauncher.launch(chooser)
        } catch (_: ActivityNotFoundException) {
            // No app can handle the chooser, so null is delivered and the page input cancels.
            fileCallback?.onReceiveValue(null)
            fileCallback = null
        }
    }

    // endregion

    // region Settings actions

    private fun settingsActions() = SettingsActions(
        onThemeChange = viewModel::setThemeMode,
        onNotificationsChange = { enabled ->
            viewModel.setNotificationsEnabled(enabled)
            if (enabled) requestNotificationPermission()
            runCatching {
                val messaging = FirebaseMessaging.getInstance()
                messaging.isAutoInitEnabled = enabled
                if (!enabled) messaging.deleteToken()
            }
        },
        onClearCache = {
            controller.clearCache()
            Toast.makeText(this, "Cache cleared", Toast.LENGTH_SHORT).show()
        },
        onPrivacyPolicy = { openInApp(PRIVACY_POLICY_URL) },
        onContactSupport = { openInApp(CONTACT_URL) },
        onRateApp = this::rateApp,
        onShareApp = { shareText("Earn money reading and writing articles on Quillport: https://play.google.com/store/apps/details?id=$packageName") },
    )

    /** Opens a site page in the WebView by closing Settings and navigating there. */
    private fun openInApp(url: String) {
        // Settings close first so the WebView is visible when the page loads.
        viewModel.closeSettings()
        controller.load(url)
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that no dialog is
        // needed. The channel is ensured either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        NotificationHelper.ensureChannel(this)
    }

    private fun rateApp() {
        // The market scheme opens a store app. If none is installed, the web store page opens in a
        // custom tab through the router.
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        try {
            startActivity(market)
        } catch (_: ActivityNotFoundException) {
            router.openCustomTab(Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
        }
    }

    private fun shareText(text: String) {
        // createChooser always shows the share picker, titled "Share via", even when there is a
        // default app.
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "Share via",
            ),
        )
    }

    // endregion

    private companion object {
        /**
         * Bundle key under which onSaveInstanceState stores lastUrl and onCreate reads it back.
         */
        const val KEY_LAST_URL = "last_url"
    }
}
