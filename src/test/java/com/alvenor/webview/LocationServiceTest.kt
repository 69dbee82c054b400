/*
 * Robolectric tests for LocationService driven the way MainActivity drives it: each test takes the
 * intent the activity last started, feeds it to the service by hand, and checks the shadow
 * LocationManager's registrations, the foreground notification and the companion state. One test
 * follows fixes from the location manager through the broadcast to the scripts the activity runs
 * in its WebView, one follows intervals across activity lifecycle changes, and one checks a STOP
 * with no prior start.
 */
package com.alvenor.webview

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's location manager, the same one the service registers with; its listener
     * and request lists are what the asserts read.
     */
    private val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /**
     * single() fails unless exactly one GPS request is registered, so it also checks that
     * re-registering replaced the old request.
     */
    private fun gpsInterval() = locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis

    @After
    fun forgetFix() {
        LocationService.lastLat = null
        LocationService.lastLng = null
    }

    @Test
    fun fixFromTheDeviceReachesOrderPagesOnly() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Built from the intent the activity started during setup; isRunning turning true proves
        // it took the service's plain-start branch.
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertTrue(LocationService.isRunning())
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        val webView = activity.webView()
        fun fix(lat: Double, lng: Double) {
            // Advances the main-looper clock by the 5 s foreground interval before each simulated
            // fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lng
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Runs the queued main-looper work so the broadcast reaches the activity before the
            // checks.
            shadowOf(Looper.getMainLooper()).idle()
        }

        // A page outside the order path comes first: the fix must be stored but no new script
        // evaluated.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://taxi-app.example/w/")
        val pageScript = activity.lastScript()
        fix(55.75, 37.62)
        assertEquals(55.75, LocationService.lastLat!!, 0.0)
        assertEquals(37.62, LocationService.lastLng!!, 0.0)
        assertEquals(pageScript, activity.lastScript())

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://taxi-app.example/w/order/1")
        val orderScript = activity.lastScript()
        // A fix at 0,0 is stored by the service, yet the activity is expected to evaluate nothing
        // for it.
        fix(0.0, 0.0)
        assertEquals(0.0, LocationService.lastLat!!, 0.0)
        assertEquals(orderScript, activity.lastScript())
        fix(55.75, 37.62)
        assertEquals("if(window.applyUserCoords) { applyUserCoords([55.75, 37.62], { force: true }); }", activity.lastScript())
        // After moving to another host whose path also contains order, fixes no longer reach the
        // page.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://elsewhere.example/order")
        val foreignScript = activity.lastScript()
        fix(55.76, 37.63)
        assertEquals(foreignScript, activity.lastScript())
        // Destroying clears the static running flag so later tests start with isRunning false.
        service.destroy()
    }

    @Test
    fun activityLifecycleSlowsRestoresAndStopsUpdates() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val controller = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val service = controller.get()
        // Hands the next intent the activity started straight to onStartCommand, as the system
        // would deliver it.
        fun deliverNext() = service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertEquals(5_000L, gpsInterval())

        // Stopping the activity is expected to send APP_BACKGROUND, the only action that yields 60
        // s.
        activity.pause().stop()
        deliverNext()
        assertEquals(60_000L, gpsInterval())
        activity.start()
        deliverNext()
        assertEquals(5_000L, gpsInterval())

        activity.pause().stop()
        deliverNext()
        // Destroying the activity sends STOP: all listeners go, and the service leaves the
        // foreground and stops itself.
        activity.destroy()
        deliverNext()
        assertTrue(locationManager.locationUpdateListeners.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        // isRunning stays true after STOP until the service's onDestroy runs.
        controller.destroy()
        assertFalse(LocationService.isRunning())
    }

    @Test
    fun stopWithoutAStartOnlyStops() {
        val stop = Intent(app, LocationService::class.java).setAction("STOP")
        val service = Robolectric.buildService(LocationService::class.java, stop).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(service).lastForegroundNotification)
        assertTrue(locationManager.locationUpdateListeners.isEmpty())
        assertFalse(LocationService.isRunning())
    }
}
