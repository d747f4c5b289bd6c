package com.zalmetec.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.zalmetec.app.LoginActivity.Companion.BASE

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * Polls MobilePush.php for the logged-in user, at once and then every 30 s, and shows each item of
 * the answer {"notifications":[{"title":…,"message":…}]} as a system notification.
 */
class TnwPushService : Service() {

    private val http = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())
    private var userId = -1
    private var nextNotificationId = 1

    private val poll = object : Runnable {
        override fun run() {
            fetch()
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        userId = intent?.getIntExtra(EXTRA_USER_ID, -1) ?: -1
        handler.removeCallbacks(poll)
        // No logged-in user means nothing to poll for
        if (userId <= 0) {
            stopSelf()
            return START_NOT_STICKY
        }
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Notifications").build()
        )
        handler.post(poll)
        // A restart after the process was killed hands the user id back
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        super.onDestroy()
    }

    private fun fetch() {
        http.newCall(Request.Builder().url("$BASE/MobilePush.php?user_id=$userId").build())
            .enqueue(object : Callback {
                // A failed poll is simply tried again at the next tick
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) {
                    val raw = response.body?.string() ?: ""
                    val items = try {
                        JSONObject(raw).optJSONArray("notifications")
                    } catch (_: Exception) {
                        null
                    } ?: return
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        show(item.optString("title"), item.optString("message"))
                    }
                }
            })
    }

    private fun show(title: String, message: String) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(this).notify(nextNotificationId++, notification)
    }

    companion object {
        private const val EXTRA_USER_ID = "user_id"
        private const val CHANNEL_ID = "push"
        private const val POLL_INTERVAL_MS = 30_000L

        fun start(context: Context, userId: Int) {
            context.startService(Intent(context, TnwPushService::class.java).putExtra(EXTRA_USER_ID, userId))
        }
    }
}
