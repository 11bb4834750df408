/*
 * Hosts the shop site in a full-screen WebView. Pages on the shop's own host stay inside it, while
 * app schemes and listed external domains go to other apps. onCreate sets up insets, back
 * handling, WebView settings and both clients, then on a fresh start checks for an update and
 * loads START_URL or the shop root. Each page start injects footer-hiding JavaScript and arms a
 * timeout on loadingHandler. Finishing cancels the timeout, while a main-frame error or the
 * timeout itself goes through handleLoadingError to a blank page and a retry dialog. After each
 * finished shop page, checkAuthAndRedirect combines cookie and DOM checks to steer between /auth/
 * and the root.
 */
package com.welrovio

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.net.URL

class MainActivity : BaseActivity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    
    /**
     * Bound to the main looper so timeoutRunnable can touch views. The same handler both posts and
     * removes the runnable, so removeCallbacks always finds the pending one.
     */
    private val loadingHandler = Handler(Looper.getMainLooper())
    /**
     * Acts only while the progress bar is still shown. onPageFinished and handleLoadingError both
     * hide it, so a late firing after either does nothing.
     */
    private val timeoutRunnable = Runnable {
        if (progressBar.visibility == View.VISIBLE) {
            handleLoadingError()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        webView = findViewById(R.id.mainWebView)
        progressBar = findViewById(R.id.mainProgress)

        // Pads the root by the status bar and side insets but leaves bottom padding at 0.
        // Returning the insets unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_root)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }
        
        // Back walks the WebView history first and closes the activity only when there is nothing
        // left to go back to.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        // JavaScript must stay enabled because hideFooter and checkAuthAndRedirect both work
        // through evaluateJavascript. textZoom 100 keeps pages at their own size whatever the
        // system font scale is.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true 
            
            useWideViewPort = true 
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false // Скрываем экранные кнопки масштабирования
            textZoom = 100
            
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        webView.webViewClient = object : WebViewClient() {
            // Removing before posting means rapid successive page starts leave exactly one pending
            // timeout, counted from the latest start.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                hideFooter()
                loadingHandler.removeCallbacks(timeoutRunnable)
                loadingHandler.postDelayed(timeoutRunnable, AppConfig.WEBVIEW_LOAD_TIMEOUT)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                hideFooter()
                loadingHandler.removeCallbacks(timeoutRunnable)
                // Writes cookies to persistent storage before the auth check reads them, so a
                // login survives the app being killed.
                CookieManager.getInstance().flush()
                checkAuthAndRedirect(url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures count, and only for codes listed in
                // AppConfig.WEBVIEW_ERROR_CODES. Failed images or scripts never replace the page.
                if (request?.isForMainFrame == true) {
                    if (error != null && error.errorCode in AppConfig.WEBVIEW_ERROR_CODES) {
                        handleLoadingError()
                    }
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                if (errorCode in AppConfig.WEBVIEW_ERROR_CODES) {
                    handleLoadingError()
                }
            }

            // Both branches cancel, so a load with a certificate error never proceeds. Only
            // shop-related URLs also show the error dialog; other failures stay silent.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                val failingUrl = error?.url ?: ""
                val currentViewUrl = view?.url ?: ""
                
                if (failingUrl.contains("shop.example") || currentViewUrl.contains("shop.example")) {
                    handler?.cancel()
                    handleLoadingError()
                } else {
                    handler?.cancel()
                }
            }

            // Returning true keeps the WebView from loading the URL; false lets it load in place.
            // The checks below run in order and the first match wins.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                val url = uri.toString()
                val host = uri.host?.lowercase() ?: ""
                val currentUrl = view?.url?.lowercase() ?: ""
                
                val isAuthFlow = currentUrl.contains("/auth") || url.lowercase().contains("/auth")
                // On auth pages, links containing this fragment are swallowed. hideFooter also
                // strips their href in the DOM.
                if (isAuthFlow && url.lowercase().contains("soglasie_personalnykh")) return true

                if (host.contains("shop.example") && uri.scheme == "http") {
                    val httpsUrl = url.replace("http://", "https://")
                    view?.loadUrl(httpsUrl)
                    return true
                }
                
                // The shop host and the checkout contract URL load in place. This check comes
                // before the external-domain list, so that list's matching entry never sends
                // checkout out of the app.
                if (host.contains("shop.example")) return false
                if (url.contains("yoomoney.ru/checkout/payments/v2/contract/")) return false
                
                // Не HTTP/HTTPS схема (например, tg://, vk://, market://) — отдаём системе
                if (uri.scheme != "http" && uri.scheme != "https") {
                    try {
                        // Пытаемся распознать и запустить нативное приложение напрямую через интент
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        
                        view?.stopLoading()
                        startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        // Игнорируем ошибки разбора и запуска
                    }
                    // Returns true even when parsing or launch fails, so the WebView never tries
                    // to render a scheme it cannot load.
                    return true
                }

                // Each entry is matched as a substring of the whole lowercased URL, not only the
                // host.
                val externalDomains = listOf(
                    "vk.com", "vk.ru", "t.me", "telegram.me", "youtube.com", "youtu.be", 
                    "instagram.com", "facebook.com", "ok.ru", "viber.com", "whatsapp.com",
                    "max.ru", "sberbank.ru", "tinkoff.ru", "tbank.ru", "vtb.ru", 
                    "alfabank.ru", "rshb.ru", "gazprombank.ru", "raiffeisen.ru", "rosbank.ru",
                    "open.ru", "mkb.ru", "psbank.ru", "sovcombank.ru", "qiwi.com", "yoomoney.ru"
                )
                
                for (domain in externalDomains) {
                    if (url.lowercase().contains(domain)) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // If no activity resolves the plain VIEW intent, it is retried with
                            // the BROWSABLE category. A failed launch returns false, so the
                            // WebView loads the URL itself.
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivity(intent)
                            } else {
                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(browserIntent)
                            }
                            return true
                        } catch (e: Exception) { return false }
                    }
                }
                // Any other http or https URL loads inside the WebView.
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Re-injects the footer script repeatedly during loading, so elements added after
                // onPageStarted are also hidden. The fixed style id keeps repeated calls from
                // adding duplicate tags.
                if (newProgress > 5) hideFooter()
            }

            // Only audio capture is handled. checkMicrophonePermission grants or denies it, and a
            // request without audio is denied as a whole. For mixed requests, only audio is
            // granted.
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                request.resources?.forEach { res ->
                    if (res == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                        checkMicrophonePermission(request)
                    }
                }
                if (request.resources?.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) != true) request.deny()
            }
        }

        // Runs only on first creation. After recreation with saved state, this code neither loads
        // a URL nor checks for updates.
        if (savedInstanceState == null) {
            checkUpdate()
            
            // Стартовый адрес может прийти в extra START_URL
            val startUrl = intent.getStringExtra("START_URL")
            if (startUrl != null) {
                webView.loadUrl(startUrl)
            } else {
                webView.loadUrl("https://shop.example/")
            }
        }
    }

    /**
     * Runs on a background thread because network access on the main thread is not allowed. Any
     * mismatch between the trimmed remote string and versionName triggers the prompt, whichever is
     * newer. Failures are swallowed, so an offline start shows nothing.
     */
    private fun checkUpdate() {
        Thread {
            try {
                val latestVersionName = URL("https://shop.example/po_android/version.txt").readText().trim()
                val currentVersionName = packageManager.getPackageInfo(packageName, 0).versionName
                
                if (latestVersionName != currentVersionName) {
                    runOnUiThread { showUpdateNotification() }
                }
            } catch (e: Exception) {}
        }.start()
    }

    private fun showUpdateNotification() {
        // The fetch can return after the activity has started finishing, and showing a dialog on a
        // dead window would fail.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle("Доступно обновление")
            .setMessage("Вышла новая версия приложения. Рекомендуем обновиться для стабильной работы.")
            .setPositiveButton("Обновить") { _, _ ->
                startActivity(Intent(this, UpdateActivity::class.java))
            }
            .setNegativeButton("Позже", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Drops any pending timeout so it cannot fire after the views are gone.
        loadingHandler.removeCallbacks(timeoutRunnable)
        super.onDestroy()
    }

    private fun checkMicrophonePermission(request: PermissionRequest) {
        // Without the runtime permission, the system prompt is requested with code 101 and this
        // web request is denied immediately. The page has to ask again after the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 101)
            request.deny()
        } else {
            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        }
    }

    /**
     * Loading about:blank hides the failed content. It fires onPageStarted and onPageFinished
     * again, which re-arm and then cancel the timeout, and checkAuthAndRedirect ignores
     * about:blank.
     */
    private fun handleLoadingError() {
        webView.stopLoading()
        webView.loadUrl("about:blank")
        progressBar.visibility = View.GONE
        showErrorDialog()
    }

    /**
     * Injects one style tag with a fixed id, updating it on later calls instead of adding another.
     * It also sets display none directly on current matches, and on /auth pages removes the href
     * from the matching consent links. Early calls may run before the DOM exists, which is why it
     * runs on start, progress and finish.
     */
    private fun hideFooter() {
        val js = """
            (function() {
                var css = 'footer, .footer, #footer, .site-footer, .store-breadcrumb, ' +
                          '.mobilemenu__item_android_po ' +
                          '{ display: none !important; visibility: hidden !important; height: 0 !important; opacity: 0 !important; pointer-events: none !important; }';
                
                if (window.location.href.indexOf('/auth') !== -1) {
                    css += ' a[href*="soglasie_personalnykh"] { pointer-events: none !important; cursor: default !important; text-decoration: none !important; color: inherit !important; }';
                }

                var style = document.getElementById('hide-footer-style');
                if (!style) {
                    style = document.createElement('style');
                    style.id = 'hide-footer-style';
                    style.innerHTML = css;
                    (document.head || document.documentElement).appendChild(style);
                } else {
                    style.innerHTML = css;
                }
                
                // Дополнительная проверка: находим и скрываем элементы сразу
                var selectors = [
                    'footer', '.footer', '#footer', '.site-footer', '.store-breadcrumb',
                    '.mobilemenu__item_android_po'
                ];
                selectors.forEach(function(sel) {
                    var elements = document.querySelectorAll(sel);
                    elements.forEach(function(el) { el.style.display = 'none'; });
                });

                if (window.location.href.indexOf('/auth') !== -1) {
                    var authLinks = document.querySelectorAll('a[href*="soglasie_personalnykh"]');
                    authLinks.forEach(function(link) {
                        link.removeAttribute('href');
                        link.onclick = function(e) { e.preventDefault(); return false; };
                    });
                }
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }
    
    /**
     * Substring checks on the cookie header for the shop root, where any one marker is enough.
     * Example: "BITRIX_SM_LOGIN=EXPIRED; BITRIX_SM_UIDH=x" still returns true through
     * BITRIX_SM_UIDH.
     */
    private fun isUserAuthorizedByCookies(): Boolean {
        val cookies = CookieManager.getInstance().getCookie("https://shop.example/") ?: ""
        if (cookies.isEmpty()) return false
        val hasBitrixLogin = cookies.contains("BITRIX_SM_LOGIN=") && !cookies.contains("BITRIX_SM_LOGIN=EXPIRED")
        val hasBitrixUidh = cookies.contains("BITRIX_SM_UIDH=")
        val hasUserLoggedIn = cookies.contains("USER_LOGGED_IN=Y") || cookies.contains("USER_LOGGED_IN=1")
        return hasBitrixLogin || hasBitrixUidh || hasUserLoggedIn
    }
    
    private fun checkAuthAndRedirect(url: String?) {
        // Skips the blank error page and any non-shop URL, so redirects only ever happen between
        // shop pages.
        if (url == null || url == "about:blank") return
        if (!url.contains("shop.example")) return
        val cookiesAuth = isUserAuthorizedByCookies()
        // Priority inside the page: a logout link means authorized, an auth form means not
        // authorized, and only then are the cookie markers checked.
        val jsCheck = """
            (function() {
                var cookies = document.cookie || '';
                var hasBitrixLogin = cookies.indexOf('BITRIX_SM_LOGIN=') !== -1 && cookies.indexOf('BITRIX_SM_LOGIN=EXPIRED') === -1;
                var hasBitrixUidh = cookies.indexOf('BITRIX_SM_UIDH=') !== -1;
                var hasUserLoggedIn = cookies.indexOf('USER_LOGGED_IN=Y') !== -1 || cookies.indexOf('USER_LOGGED_IN=1') !== -1;
                
                var hasLogout = document.querySelector('a[href*="logout"]') !== null;
                var hasAuthForm = document.querySelector('form[name="system_auth_form"]') !== null || 
                                  document.querySelector('input[name="USER_LOGIN"]') !== null ||
                                  document.querySelector('input[name="USER_PASSWORD"]') !== null;

                if (hasLogout) return "AUTHORIZED";
                if (hasAuthForm) return "NOT_AUTHORIZED";
                if (hasBitrixLogin || hasBitrixUidh || hasUserLoggedIn) return "AUTHORIZED";
                return "NOT_AUTHORIZED";
            })();
        """.trimIndent()
        // evaluateJavascript delivers a JSON-encoded string, so the quotes are stripped to
        // compare. A positive native cookie check overrides a NOT_AUTHORIZED page result.
        webView.evaluateJavascript(jsCheck) { result ->
            val status = result?.replace("\"", "") ?: ""
            val isAuthorized = (status == "AUTHORIZED") || cookiesAuth
            val isAuthPage = url.contains("/auth/")
            
            // Example: /catalog with no login loads /auth/. When that page finishes, isAuthPage is
            // true and nothing more happens, so there is no loop. A logged-in user on /auth/ is
            // sent to the root.
            if (!isAuthorized && !isAuthPage) {
                webView.loadUrl("https://shop.example/auth/")
            } else if (isAuthorized && isAuthPage) {
                webView.loadUrl("https://shop.example/")
            }
        }
    }
    
    private fun showErrorDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_no_internet, null)
        // Not cancelable, so the user must choose retry or exit. Retry loads the shop root, not
        // the URL that failed.
        val dialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogView.findViewById<Button>(R.id.btnRetry).setOnClickListener { 
            dialog.dismiss(); webView.loadUrl("https://shop.example/") 
        }
        dialogView.findViewById<TextView>(R.id.btnExit).setOnClickListener { 
            dialog.dismiss(); finish() 
        }
        dialog.show()
    }
}
