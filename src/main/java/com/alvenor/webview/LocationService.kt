/*
 * Tracks the device position in a started foreground service and republishes each fix.
 * onStartCommand reads the intent action: a missing or unknown action posts the ongoing
 * notification and requests updates every 5 s, APP_BACKGROUND and APP_FOREGROUND re-register at 60
 * s or 5 s, and STOP unregisters and stops. onLocationChanged stores each fix in the companion
 * fields and broadcasts it within the app; the companion state is process-wide and outlives any
 * single service instance.
 */
package com.alvenor.webview

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat

class LocationService : Service(), LocationListener {

    companion object {
        private const val CHANNEL_ID = "location"
        private const val NOTIFICATION_ID = 1
        private const val FOREGROUND_INTERVAL_MS = 5_000L
        private const val BACKGROUND_INTERVAL_MS = 60_000L

        // The last fix, kept for pages that finish loading after it arrived.
        @Volatile var lastLat: Double? = null
        @Volatile var lastLng: Double? = null

        /**
         * Set true only on a plain start; STOP leaves it true until the destroy that follows, and
         * onDestroy is the only place it turns false.
         */
        private var running = false

        fun isRunning(): Boolean = running
    }

    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A null intent, as the system passes when restarting a START_STICKY service, has no action
     * and so takes the else branch, which reposts the notification and resumes 5 s updates.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "STOP" -> {
                // STOP is safe in a service that never ran: it then only stops.
                locationManager.removeUpdates(this)
                @Suppress("DEPRECATION")
                stopForeground(true)
                stopSelf()
                return START_NOT_STICKY
            }
            "APP_BACKGROUND" -> requestUpdates(BACKGROUND_INTERVAL_MS)
            "APP_FOREGROUND" -> requestUpdates(FOREGROUND_INTERVAL_MS)
            else -> {
                startForeground(NOTIFICATION_ID, buildNotification())
                running = true
                requestUpdates(FOREGROUND_INTERVAL_MS)
            }
        }
        // Every branch except STOP asks the system to restart the service if it is killed.
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun requestUpdates(intervalMs: Long) {
        // Clearing first makes each call replace the earlier registration instead of adding one,
        // so switching from 5 s to 60 s leaves one request per provider rather than two.
        locationManager.removeUpdates(this)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // Providers the device lacks are skipped; a minimum distance of 0 means updates are
            // gated by time only.
            if (provider in locationManager.allProviders) {
                locationManager.requestLocationUpdates(provider, intervalMs, 0f, this)
            }
        }
    }

    private fun buildNotification(): Notification {
        // Channels exist only from API 26; building a notification recreates the channel each
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Геолокация", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText("Определяем местоположение")
            .setOngoing(true)
            .build()
    }

    /**
     * Receivers get the coordinates as the double extras lat and lng under the
     * CLIENT_LOCATION_UPDATE action, after both companion fields are updated.
     */
    override fun onLocationChanged(location: Location) {
        lastLat = location.latitude
        lastLng = location.longitude
        // Limited to this package: the activity's receiver is not exported.
        val intent = Intent("CLIENT_LOCATION_UPDATE")
        intent.setPackage(packageName)
        intent.putExtra("lat", location.latitude)
        intent.putExtra("lng", location.longitude)
        sendBroadcast(intent)
    }

    // Below API 30 LocationListener has no default methods, so these must exist.
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }
}
