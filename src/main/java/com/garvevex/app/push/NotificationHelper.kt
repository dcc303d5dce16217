/*
 * Registers the one notification channel the app posts under, with its id and name taken from
 * string resources. ensureChannel may be called on every start, because a second call finds the
 * channel and returns.
 */
package com.garvevex.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.garvevex.app.R

object NotificationHelper {

    /** Creates the app's notification channel on API 26+; an existing channel is left as it is. */
    fun ensureChannel(context: Context) {
        // Channels do not exist below Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val id = context.getString(R.string.notification_channel_id)
        if (manager.getNotificationChannel(id) != null) return
        val name = context.getString(R.string.notification_channel_name)
        manager.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT))
    }
}
