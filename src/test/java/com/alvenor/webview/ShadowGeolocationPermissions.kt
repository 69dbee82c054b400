// Test-side stand-in for the host's WebView provider: Robolectric has no shadow for
// GeolocationPermissions.getInstance(), which MainActivity calls in onCreate.
package com.alvenor.webview

import android.webkit.GeolocationPermissions
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GeolocationPermissions::class)
class ShadowGeolocationPermissions {
    companion object {
        private val instance = GeolocationPermissions()

        @JvmStatic
        @Implementation
        fun getInstance(): GeolocationPermissions = instance
    }
}
