/*
 * Hosts a single WebView that loads a fixed start URL and passes location and microphone access
 * between Android and the page. onCreate builds and configures the WebView, installs the chrome
 * and page clients, registers a receiver for CLIENT_LOCATION_UPDATE broadcasts, and then either
 * asks for location permission (holding the saved bundle in pageLoadState) or starts
 * LocationService and loads the page. onRequestPermissionsResult resumes that deferred load, or
 * answers a held microphone request. Coordinates reach the page by three routes: the broadcast
 * receiver, onPageFinished reading LocationService.lastLat/lastLng, and the
 * AlveNorNative.requestLocation bridge call, each gated by isAppPage. The start, stop and destroy
 * callbacks send APP_FOREGROUND, APP_BACKGROUND or STOP to the service and reset the audio mode.
 */
package com.alvenor.webview

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private val startUrl = "https://taxi-app.example/w/"
    /**
     * Set in onPageStarted and onPageFinished and read by the receiver. While it is empty, before
     * the first page starts, isAppPage returns false and broadcasts are dropped.
     */
    private var currentUrl: String = ""
    private var geoCallback: GeolocationPermissions.Callback? = null
    private var geoOrigin: String? = null
    /**
     * Makes loadPage run once per activity instance, though both onCreate and the permission
     * result can call it.
     */
    private var pageLoaded = false
    /**
     * Holds onCreate's bundle while the location dialog is open, so the deferred loadPage can
     * still restore WebView history.
     */
    private var pageLoadState: Bundle? = null

    companion object {
        private const val LOCATION_PERMISSION_REQUEST = 1001
        private const val AUDIO_PERMISSION_REQUEST = 1002
    }

    /**
     * The WebView microphone request waiting on the runtime RECORD_AUDIO answer. It is cleared by
     * that answer, by cancellation, or in onDestroy.
     */
    private var pendingMediaPermissionRequest: PermissionRequest? = null

    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            // A missing extra reads as 0.0, and the pair 0,0 counts as no fix, so a broadcast
            // without extras does nothing. Only one value must be nonzero: lat 0.0 with lng 30.5
            // still passes.
            val lat = intent.getDoubleExtra("lat", 0.0)
            val lng = intent.getDoubleExtra("lng", 0.0)
            if (lat != 0.0 || lng != 0.0) {
                // Coordinates are pushed only while an order page of the app is shown. Other pages
                // ignore the broadcast.
                if (currentUrl.contains("/order") && isAppPage(currentUrl)) {
                    // The doubles are inserted with Kotlin's toString, e.g. [55.75, 37.62]. The
                    // typeof-style guard lets pages without applyUserCoords ignore the call.
                    webView.evaluateJavascript(
                        "if(window.applyUserCoords) { applyUserCoords([$lat, $lng], { force: true }); }",
                        null
                    )
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        setContentView(webView)

        // File and content access and WebView geolocation are turned off below, so the page gets a
        // position only through the injected script and the bridge.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadsImagesAutomatically = true
        webView.settings.setSupportZoom(false)
        webView.settings.setAllowFileAccess(false)
        webView.settings.setAllowContentAccess(false)
        webView.settings.setGeolocationEnabled(false)

        // Appends a fixed token to the default user agent, so every request from this WebView
        // carries it.
        webView.settings.userAgentString = "${webView.settings.userAgentString} AlveNorClientApk"
        // The bridge object is visible to every page the WebView loads. requestLocation applies
        // its own isAppPage check before answering.
        webView.addJavascriptInterface(AlveNorNative(), "AlveNorNative")

        // Сброс сохранённых разрешений геолокации WebView
        GeolocationPermissions.getInstance().clearAll()

        webView.webChromeClient = object : WebChromeClient() {

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Every page prompt is denied and not retained, so navigator.geolocation in the
                // page never receives a position from the WebView.
                callback?.invoke(origin, false, false)
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                runOnUiThread {
                    // Null resources become an empty array. Any request without audio capture,
                    // video-only included, is granted as asked with no runtime check.
                    val perms = request.resources ?: emptyArray()
                    val wantsAudio = perms.any { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                    if (!wantsAudio) {
                        request.grant(perms)
                        return@runOnUiThread
                    }
                    if (hasAudioPermission()) {
                        request.grant(perms)
                        return@runOnUiThread
                    }
                    // Only one audio request is held at a time. An older one is denied before it
                    // is replaced, so the page is not left waiting on it. Its dialog is still open
                    // and answers the newer one: asking again would be refused at once.
                    val dialogOpen = pendingMediaPermissionRequest != null
                    pendingMediaPermissionRequest?.deny()
                    pendingMediaPermissionRequest = request
                    if (!dialogOpen) requestAudioPermission()
                }
            }

            // The held request is cleared only if it is the same object that was canceled. The
            // canceled request is denied either way.
            override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                if (pendingMediaPermissionRequest == request) {
                    pendingMediaPermissionRequest = null
                }
                request?.deny()
            }
        }

        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request or URL returns false, so the WebView loads it normally.
                val uri: Uri = request?.url ?: return false
                if (uri.scheme.equals("tg", ignoreCase = true)) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                        return true
                    } catch (e: Exception) {
                        val domain = uri.toString().substringAfter("domain=", "").substringBefore("&")
                        if (domain.isNotEmpty()) {
                            try {
                                val httpsUrl = Uri.parse("https://t.me/$domain")
                                startActivity(Intent(Intent.ACTION_VIEW, httpsUrl))
                                return true
                            } catch (e2: Exception) {
                                Toast.makeText(this@MainActivity, "Не удалось открыть Telegram", Toast.LENGTH_SHORT).show()
                                // Returning false hands the tg: URL back to the WebView to load
                                // itself.
                                return false
                            }
                        }
                        Toast.makeText(this@MainActivity, "Не удалось открыть Telegram", Toast.LENGTH_SHORT).show()
                        return false
                    }
                }
                // Every non-tg URL, on any host, loads inside the WebView.
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                currentUrl = url ?: ""
                // Falls back to "StepA" when the view has no title yet.
                title = view?.title ?: "StepA"
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                currentUrl = url ?: ""

                // The flag is set, and releaseClientVoiceMedia is called if defined, on every
                // finished page, whatever its host.
                view?.evaluateJavascript("window.__APK_CLIENT_APP__ = true;", null)
                view?.evaluateJavascript("if(typeof releaseClientVoiceMedia==='function') releaseClientVoiceMedia();", null)

                // The last point the service holds is injected through a setTimeout of 800 ms in
                // the page. If either value is null nothing is sent, and later fixes arrive
                // through the receiver.
                if (url?.contains("/order") == true && isAppPage(url) && hasLocationPermission()) {
                    // Если сервис уже держит последнюю точку, можно сразу подставить
                    val lat = LocationService.lastLat
                    val lng = LocationService.lastLng
                    if (lat != null && lng != null) {
                        view?.evaluateJavascript(
                            "setTimeout(function(){ if(window.applyUserCoords) applyUserCoords([$lat, $lng], { force: true }); }, 800);",
                            null
                        )
                    }
                }
            }
        }

        val locationFilter = IntentFilter("CLIENT_LOCATION_UPDATE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the receiver is registered as not exported. Older versions
            // register it without that flag.
            registerReceiver(locationReceiver, locationFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(locationReceiver, locationFilter)
        }

        // Without fine location the page does not load yet. onRequestPermissionsResult loads it
        // whether or not the permission is granted.
        if (!hasLocationPermission()) {
            pageLoadState = savedInstanceState
            requestLocationPermission()
        } else {
            startLocationService()
            loadPage(savedInstanceState)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back steps through WebView history and finishes the activity once no earlier
                // page is left.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
    }

    // Only pages of the start URL's site get coordinates and answers from the native bridge.
    private fun isAppPage(url: String?): Boolean {
        // The scheme must be exactly "https" and the host must equal the start URL's host. The
        // path is not checked, so any page on that host qualifies, while http on the same host
        // fails.
        val uri = Uri.parse(url ?: return false)
        return uri.scheme == "https" && uri.host == Uri.parse(startUrl).host
    }

    private fun hasLocationPermission(): Boolean {
        // Only fine location counts, so a grant of coarse location alone returns false.
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Both permissions are asked for, but the result handler reads only grantResults[0], the fine
     * location entry.
     */
    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            LOCATION_PERMISSION_REQUEST
        )
    }

    private fun hasAudioPermission(): Boolean {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED)
    }

    private fun requestAudioPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            AUDIO_PERMISSION_REQUEST
        )
    }

    private fun ensureAudioPermission() {
        if (!hasAudioPermission()) requestAudioPermission()
    }

    /**
     * Does nothing without permission, so callers may call it freely. API 26 and later start the
     * service as a foreground service.
     */
    private fun startLocationService() {
        if (!hasLocationPermission()) return
        val intent = Intent(this, LocationService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
    }

    private fun loadPage(savedInstanceState: Bundle?) {
        if (pageLoaded) return
        // The flag is set before loading, so a later call from the permission result returns at
        // once.
        pageLoaded = true
        // A bundle saved before any page loaded holds no WebView state, so the start URL loads.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(startUrl)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // An empty grantResults, as when the dialog is interrupted, counts as denied.
            val granted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED

            if (geoCallback != null) {
                geoCallback?.invoke(geoOrigin, granted, true) // retain=true
                geoCallback = null
                geoOrigin = null
            }

            // First-run path: the page loads either way, and the service starts only if permission
            // was granted.
            if (!pageLoaded) {
                if (granted) {
                    startLocationService()
                }
                loadPage(pageLoadState)
            } else if (granted) {
                startLocationService()
                // The page is already showing, so it is asked to request its location again now
                // that the service can supply one.
                webView.evaluateJavascript("if(window.requestUserLocation) requestUserLocation();", null)
            }
            return
        }

        if (requestCode == AUDIO_PERMISSION_REQUEST) {
            val granted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
            // The held request is taken and cleared before it is answered, so a later cancel or
            // destroy cannot answer it a second time.
            val req = pendingMediaPermissionRequest
            pendingMediaPermissionRequest = null
            if (req == null) return
            if (granted) {
                try {
                    // Null resources fall back to audio capture alone. If grant throws, the
                    // request is denied instead.
                    val requested = req.resources ?: arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    req.grant(requested)
                } catch (_: Exception) {
                    req.deny()
                }
            } else {
                req.deny()
            }
            return
        }
    }

    /**
     * Each step has its own try, so a failure in one still lets the next run. The service is told
     * about the background state only if it is already running.
     */
    override fun onStop() {
        super.onStop()
        try {
            webView.evaluateJavascript("if(typeof releaseClientVoiceMedia==='function') releaseClientVoiceMedia();", null)
        } catch (_: Exception) {}
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
        if (LocationService.isRunning()) {
            val intent = Intent(this, LocationService::class.java)
            intent.action = "APP_BACKGROUND"
            startService(intent)
        }
    }

    /**
     * Does the same as onStop, but sends APP_FOREGROUND so a running service knows the activity is
     * visible again.
     */
    override fun onStart() {
        super.onStart()
        try {
            webView.evaluateJavascript("if(typeof releaseClientVoiceMedia==='function') releaseClientVoiceMedia();", null)
        } catch (_: Exception) {}
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
        if (LocationService.isRunning()) {
            val intent = Intent(this, LocationService::class.java)
            intent.action = "APP_FOREGROUND"
            startService(intent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // WebView history goes into the same bundle that loadPage later passes to restoreState.
        webView.saveState(outState)
    }

    override fun onDestroy() {
        // A microphone request still held is denied so the page is not left waiting on it.
        try { pendingMediaPermissionRequest?.deny() } catch (_: Exception) {}
        pendingMediaPermissionRequest = null
        try { unregisterReceiver(locationReceiver) } catch (_: Exception) {}
        try { (getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_NORMAL } catch (_: Exception) {}
        // STOP is sent on every destroy while the service runs, including configuration changes.
        // The next onCreate starts the service again if permission is held.
        val intent = Intent(this, LocationService::class.java)
        intent.action = "STOP"
        if (LocationService.isRunning()) startService(intent)
        // The WebView is destroyed after the receiver that calls it has been unregistered.
        webView.destroy()
        super.onDestroy()
    }

    inner class AlveNorNative {
        @JavascriptInterface
        fun requestLocation() {
            // JavascriptInterface methods run off the main thread. Only the service's static
            // values are read here, and the WebView is touched only inside runOnUiThread.
            val lat = LocationService.lastLat
            val lng = LocationService.lastLng
            runOnUiThread {
                // Checks the WebView's live URL rather than currentUrl. Unlike the other two
                // routes there is no /order check, so any page on the app host gets coordinates.
                if (!isAppPage(webView.url)) return@runOnUiThread
                if (lat != null && lng != null) {
                    webView.evaluateJavascript(
                        "if(window.applyUserCoords) applyUserCoords([$lat, $lng], { force: true });",
                        null
                    )
                } else {
                    // With no fix yet, the service is started (a no-op without permission) and the
                    // page shows a wait alert. The coordinates arrive later by broadcast.
                    startLocationService()
                    webView.evaluateJavascript(
                        "if(window.showAlert) showAlert('Получаем координаты… Подождите несколько секунд');",
                        null
                    )
                }
            }
        }
    }
}
