package com.garvevex.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the WebView engine's reading of a file chooser's result, which this host lacks
 * (FileChooserParams.parseResult asks the engine, and Robolectric has none): a picked file or
 * files when the chooser returned OK, else null. Registered for every Robolectric run in
 * src/test/resources/robolectric.properties.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserResultStandIn {
    companion object {
        @Implementation
        @JvmStatic
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData ?: return data.data?.let { arrayOf(it) }
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}
