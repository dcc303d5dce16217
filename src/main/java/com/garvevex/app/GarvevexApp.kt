package com.garvevex.app

import android.app.Application
import com.garvevex.app.push.NotificationHelper

/** Application entry point — ensures the notification channel exists. */
class GarvevexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity starts, so the channel exists first.
        NotificationHelper.ensureChannel(this)
    }
}
