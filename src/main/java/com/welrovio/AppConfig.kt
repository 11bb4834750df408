/*
 * Holds the portal, update-check and APK download addresses and the timeouts used by the splash
 * and update screens, which read them directly.
 */
package com.welrovio

import android.webkit.WebViewClient

object AppConfig {
    const val SITE_URL = "https://portal.example/"
    const val AUTH_URL = "https://portal.example/auth/"
    const val UPDATE_VERSION_URL = "https://portal.example/po_android/version.txt"
    const val UPDATE_CHANGELOG_URL = "https://portal.example/po_android/changelog.txt"
    const val UPDATE_APK_URL = "https://portal.example/po_android/Welrovio.apk"
    
    const val WEBVIEW_LOAD_TIMEOUT = 20000L
    /**
     * Milliseconds as an Int, because SplashActivity passes it to HttpURLConnection as both the
     * connect and the read timeout, so one reachability check can wait up to 16 s.
     */
    const val SPLASH_TIMEOUT = 8000
    
    // Коды ошибок WebView
    val WEBVIEW_ERROR_CODES = setOf(
        WebViewClient.ERROR_TIMEOUT,
        WebViewClient.ERROR_HOST_LOOKUP,
        WebViewClient.ERROR_CONNECT,
        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
        WebViewClient.ERROR_IO,
        WebViewClient.ERROR_UNKNOWN
    )
}
