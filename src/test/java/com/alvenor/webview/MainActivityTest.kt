/*
 * Robolectric tests for MainActivity's outward behaviour: which URL its WebView loads under each
 * location-permission answer, how it starts and signals LocationService, which scripts it
 * evaluates on page events and native calls, how it answers page camera and microphone requests,
 * and how it handles tg: links, back presses and audio mode. Permission dialogs are answered
 * through answer(), which returns results the way the platform does, and page permission requests
 * are PageRequest objects that record whether they were granted or denied. Started services are
 * read from the application shadow's queue, so tests clear it when an earlier start would mask the
 * one being checked.
 */
package com.alvenor.webview

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.AudioManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowToast

/**
 * Assumes the activity's content view has the WebView as its first child; the cast fails
 * otherwise.
 */
fun MainActivity.webView() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/**
 * Null until the activity has evaluated a script in that WebView.
 */
fun MainActivity.lastScript(): String? = shadowOf(webView()).lastEvaluatedJavascript

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val startUrl = "https://taxi-app.example/w/"
    private val orderUrl = "https://taxi-app.example/w/order/1"
    /**
     * Class name compared against the component of each started-service intent.
     */
    private val service = LocationService::class.java.name

    private fun launch(vararg granted: String): ActivityController<MainActivity> {
        // Permissions are granted before the activity is built so its checks during setup already
        // see them.
        shadowOf(app).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    // Answers the open permission dialog the way Android delivers the user's choice.
    private fun answer(activity: MainActivity, granted: Boolean) {
        // Reads the permissions of the dialog still open; with no pending request this call fails.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // Granting in the shadow first keeps later permission checks consistent with the delivered
        // answer.
        if (granted) shadowOf(app).grantPermissions(*asked)
        val result = if (granted) PERMISSION_GRANTED else PERMISSION_DENIED
        // The answer comes back as the result of the intent the activity started for the dialog;
        // every asked name gets the same result, so two names and a refusal give two
        // PERMISSION_DENIED entries.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { result }))
    }

    /**
     * grant stores what was granted and deny sets denied, so granted stays null and denied false
     * while a request is unanswered.
     */
    private class PageRequest(private vararg val wanted: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://taxi-app.example")
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @After
    fun forgetFix() {
        LocationService.lastLat = null
        LocationService.lastLng = null
    }

    @Test
    fun launchWithPermissionLoadsStartUrlAndStartsService() {
        val controller = launch(ACCESS_FINE_LOCATION)
        assertEquals(startUrl, shadowOf(controller.get().webView()).lastLoadedUrl)
        assertEquals(service, shadowOf(app).nextStartedService.component!!.className)

        // Pushing the order page into history makes it the entry the recreated activity is
        // expected to load instead of the start URL.
        shadowOf(controller.get().webView()).pushEntryToHistory(orderUrl)
        controller.recreate()
        val restored = controller.get().webView()
        assertEquals(orderUrl, shadowOf(restored).lastLoadedUrl)
    }

    @Test
    fun launchWithoutPermissionWaitsForTheAnswer() {
        // Recreating before answering checks that the open dialog's answer still reaches the new
        // instance: a refusal then loads the start URL.
        val turned = launch().recreate().get()
        answer(turned, false)
        assertEquals(startUrl, shadowOf(turned.webView()).lastLoadedUrl)

        val granting = launch().get()
        // Without permission nothing loads until the dialog is answered, and both fine and coarse
        // location are asked.
        assertNull(shadowOf(granting.webView()).lastLoadedUrl)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            shadowOf(granting).lastRequestedPermission.requestedPermissions)
        answer(granting, true)
        assertEquals(startUrl, shadowOf(granting.webView()).lastLoadedUrl)
        assertEquals(service, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun deniedLocationLoadsPageAndALaterGrantAsksThePage() {
        val activity = launch().get()
        answer(activity, false)
        assertEquals(startUrl, shadowOf(activity.webView()).lastLoadedUrl)
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // A later grant delivered through the framework callback with request code 1001 is
        // expected to start the service and ask the page to request the location again.
        activity.onRequestPermissionsResult(1001, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        assertEquals(service, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("if(window.requestUserLocation) requestUserLocation();", activity.lastScript())
    }

    @Test
    fun webViewIsLockedDownAndRefusesWebGeolocation() {
        val webView = launch(ACCESS_FINE_LOCATION).get().webView()
        val settings = webView.settings as RoboWebSettings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        // The page gets scripts and storage but no file or content access, and web geolocation is
        // off both in settings and at the prompt below.
        assertFalse(settings.allowFileAccess || settings.allowContentAccess || settings.geolocationEnabled)
        assertTrue(settings.userAgentString.endsWith(" AlveNorClientApk"))
        assertNotNull(shadowOf(webView).getJavascriptInterface("AlveNorNative"))

        var allowed: Boolean? = null
        // The callback records the allow argument; the activity is expected to pass false.
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt(startUrl) { _, allow, _ -> allowed = allow }
        assertEquals(false, allowed)
    }

    @Test
    fun pageHooksSetTitleFlagAndKnownFix() {
        val activity = launch(ACCESS_FINE_LOCATION).get()
        val client = shadowOf(activity.webView()).webViewClient
        client.onPageStarted(activity.webView(), startUrl, null)
        assertEquals(activity.webView().title, activity.title)
        // With a null WebView there is no page title, and the activity title is expected to be
        // StepA.
        client.onPageStarted(null, startUrl, null)
        assertEquals("StepA", activity.title)

        val scripts = mutableListOf<String>()
        // Overriding evaluateJavascript keeps every script in order, where the shadow's
        // last-script field holds only one.
        val page = object : WebView(activity) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { scripts += script }
        }
        // Without a stored fix only the flag script runs.
        client.onPageFinished(page, orderUrl)
        assertEquals("window.__APK_CLIENT_APP__ = true;", scripts[0])
        assertFalse(scripts.any { "applyUserCoords" in it })

        LocationService.lastLat = 55.7
        LocationService.lastLng = 37.6
        // With a stored fix the coordinates are applied after an 800 ms timeout.
        client.onPageFinished(page, orderUrl)
        assertEquals("setTimeout(function(){ if(window.applyUserCoords) applyUserCoords([55.7, 37.6], { force: true }); }, 800);",
            scripts.last())
        scripts.clear()
        // A page on another host gets no coordinates.
        client.onPageFinished(page, "https://elsewhere.example/order")
        assertFalse(scripts.any { "applyUserCoords" in it })
        // Revoking fine location also withholds the coordinates, even on an order page.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        scripts.clear()
        client.onPageFinished(page, orderUrl)
        assertFalse(scripts.any { "applyUserCoords" in it })
    }

    @Test
    fun nativeRequestLocationAppliesFixOrStartsService() {
        val activity = launch(ACCESS_FINE_LOCATION).get()
        val native = shadowOf(activity.webView()).getJavascriptInterface("AlveNorNative") as MainActivity.AlveNorNative
        // Launch already started the service once; clearing the queue makes the next check see
        // only what requestLocation starts.
        shadowOf(app).clearStartedServices()
        // With no fix yet, the page is shown an alert and the service is started.
        native.requestLocation()
        assertTrue(activity.lastScript()!!.startsWith("if(window.showAlert) showAlert("))
        assertEquals(service, shadowOf(app).nextStartedService.component!!.className)

        LocationService.lastLat = 55.7
        LocationService.lastLng = 37.6
        // With a fix, the coordinates are applied at once, with no timeout.
        native.requestLocation()
        assertEquals("if(window.applyUserCoords) applyUserCoords([55.7, 37.6], { force: true });", activity.lastScript())

        LocationService.lastLat = null
        // On another host with no fix, nothing is started and no new script runs, so the last
        // script is still the previous apply call.
        activity.webView().loadUrl("https://elsewhere.example/order")
        native.requestLocation()
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(activity.lastScript()!!.startsWith("if(window.applyUserCoords)"))
    }

    @Test
    fun microphoneRequestsFollowRecordAudioPermission() {
        val controller = launch(ACCESS_FINE_LOCATION)
        val activity = controller.get()
        val chrome = shadowOf(activity.webView()).webChromeClient

        val video = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // Camera requests are granted directly, without a system permission dialog.
        chrome.onPermissionRequest(video)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), video.granted)

        val first = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // Microphone requests without RECORD_AUDIO open a dialog for it.
        chrome.onPermissionRequest(first)
        assertArrayEquals(arrayOf(RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val second = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // A second request while the dialog is open denies the first; the answer then goes to the
        // second only.
        chrome.onPermissionRequest(second)
        assertTrue(first.denied)
        answer(activity, true)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), second.granted)
        val held = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // Once RECORD_AUDIO is held, the request is granted without a dialog.
        chrome.onPermissionRequest(held)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), held.granted)

        // Revoking makes the next request open a dialog again, which is answered with a refusal.
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        val refused = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(refused)
        answer(activity, false)
        assertTrue(refused.denied)

        val canceled = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(canceled)
        // A request the page cancels before the answer stays ungranted even when the answer is a
        // grant.
        chrome.onPermissionRequestCanceled(canceled)
        answer(activity, true)
        assertNull(canceled.granted)

        // The previous answer granted RECORD_AUDIO again, so it is revoked to get a dialog that
        // stays open.
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        val pending = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(pending)
        // Destroying the activity denies the request still waiting for its dialog.
        controller.pause().stop().destroy()
        assertTrue(pending.denied)
    }

    @Test
    fun telegramLinksGoToAnAppThenTheWebThenAToast() {
        val activity = launch(ACCESS_FINE_LOCATION).get()
        val webView = activity.webView()
        val tg = "tg://resolve?domain=alvenor_taxi"
        // Builds a main-frame GET with a gesture for the URL and returns whether the client took
        // over the navigation.
        fun open(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Pages on the app's own site stay in the WebView.
        assertFalse(open(orderUrl))
        // Before checkActivities(true) the shadow starts intents without resolving them, so the tg
        // link counts as opened by an app.
        assertTrue(open(tg))
        assertEquals(tg, shadowOf(activity).nextStartedActivity.dataString)

        // Now unresolved intents fail: nothing takes tg and no browser is registered, so the
        // client returns false and shows the toast.
        shadowOf(app).checkActivities(true)
        assertFalse(open(tg))
        assertEquals("Не удалось открыть Telegram", ShadowToast.getTextOfLatestToast())

        val browser = ComponentName(app.packageName, "Browser")
        // Registering an activity for https views makes the web fallback resolvable, so the link
        // opens as the https address built from its domain parameter.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        assertTrue(open(tg))
        assertEquals("https://t.me/alvenor_taxi", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        val activity = launch(ACCESS_FINE_LOCATION).get()
        // With history the back press goes back once and the activity stays.
        shadowOf(activity.webView()).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)
        // Without history the same press finishes the activity.
        shadowOf(activity.webView()).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stopResetsAudioModeAndDestroySendsStop() {
        val controller = launch(ACCESS_FINE_LOCATION)
        // Clears the start from launch, so the null check below tests only what stopping sends.
        shadowOf(app).clearStartedServices()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        controller.pause().stop()
        // Stopping resets the audio mode from in-communication to normal.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        // With no LocationService started yet, stopping is expected to send no service intent.
        assertNull(shadowOf(app).nextStartedService)
        // With a service started, destroying the activity is expected to send STOP.
        val running = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        controller.destroy()
        assertEquals("STOP", shadowOf(app).nextStartedService.action)
        // Destroying it clears the static running flag for later tests.
        running.destroy()
    }
}
