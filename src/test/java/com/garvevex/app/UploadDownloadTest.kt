/*
 * Robolectric tests of MainActivity's WebView file chooser and download handling. They call the
 * WebChromeClient and DownloadListener that the activity installed, reached through Robolectric
 * shadows. The chooser test expects a cancelled pick to answer the page once with null. It also
 * expects an image accept type, with camera permission granted, to add a capture intent writing to
 * the app's FileProvider. The download test expects a URL under BASE_URL to be queued in
 * DownloadManager with the cookie and user agent. A URL with another scheme should instead start
 * an activity.
 */
package com.garvevex.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.WebChromeClient.FileChooserParams
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class UploadDownloadTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Only the accept types vary. createIntent uses the first of them, so at least one must be
     * passed or first() throws.
     */
    private fun params(vararg accept: String) = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept.first())
    }

    @Test
    fun fileChooserAnswersThePageOnceAndOffersTheCameraForImages() {
        val activity = compose.launchMain().activity
        val web = activity.webView()
        val answers = mutableListOf<Array<Uri>?>()
        val chrome = shadowOf(web).webChromeClient

        assertTrue(chrome.onShowFileChooser(web, { answers += it }, params("application/pdf")))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // A PDF accept type, with no camera permission yet, should give an empty initial-intents
        // array.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.size)
        // Cancelling should reach the page's callback with null, because the result parser returns
        // null for any code but OK.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        assertEquals(1, answers.size)
        assertNull(answers.single())

        // Camera permission is granted only now, so the image chooser below is the one expected to
        // offer capture.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        chrome.onShowFileChooser(web, { answers += it }, params("image/*"))
        val withCamera = shadowOf(activity).nextStartedActivityForResult.intent
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals("com.garvevex.app.fileprovider", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.authority)
    }

    @Test
    fun downloadsAreQueuedWithTheSessionElseOpenInACustomTab() {
        val activity = compose.launchMain().activity
        val web = activity.webView()
        val url = BuildConfig.BASE_URL + "files/report.pdf"
        // The cookie is stored for this exact URL, so the queued request should carry it as its
        // Cookie header.
        CookieManager.getInstance().setCookie(url, "sid=42")

        // The content disposition is empty. The toast is expected to name report.pdf, the last
        // segment of the URL.
        shadowOf(web).downloadListener.onDownloadStart(url, "Agent", "", "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertTrue(request.requestHeaders.contains(Pair("Cookie", "sid=42")))
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "Agent")))
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast())

        shadowOf(web).downloadListener.onDownloadStart("ftp://other.example/a.zip", "Agent", "", "application/zip", 10)
        // The count stays at 1, so the ftp URL is not queued. It should open as an activity's data
        // instead.
        assertEquals(1, downloads.requestCount)
        assertEquals("ftp://other.example/a.zip", shadowOf(activity).nextStartedActivity.dataString)
    }
}
