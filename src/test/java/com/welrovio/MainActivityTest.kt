/*
 * Checks MainActivity's shop WebView by calling its WebViewClient and WebChromeClient directly,
 * with hand-made requests, errors and permission prompts. Each test builds the activity afresh
 * next to a ShopServer serving a temporary folder. It then reads back what the shadow WebView
 * loaded or evaluated, which dialog is showing and which intent was started. Nothing really loads,
 * so every page event a test needs is fired by hand, in the order a real load would produce it.
 */
package com.welrovio

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val site = TemporaryFolder()
    private lateinit var server: ShopServer
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var web: WebView
    private val client get() = shadowOf(web).webViewClient

    /**
     * A server runs for every test because opening the main screen also checks the shop's version,
     * as the last test shows; close() after each test stops it.
     */
    @Before fun serve() { server = ShopServer(site.root) }

    @After fun stop() = server.close()

    /**
     * Replaces main and web, so a second call within one test points all later checks at the new
     * activity.
     */
    private fun open(intent: Intent = Intent(app, MainActivity::class.java)) {
        main = build(intent).setup().get() as MainActivity
        web = main.findViewById(R.id.mainWebView)
    }

    /**
     * A main-frame GET with a gesture; only the URL differs between the cases below.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    @Test
    fun loadsStartUrlOrShopAndShowsProgressWhileLoading() {
        // A START_URL extra replaces the shop root as the first URL loaded.
        open(Intent(app, MainActivity::class.java).putExtra("START_URL", "https://shop.example/catalog/"))
        assertEquals("https://shop.example/catalog/", shadowOf(web).lastLoadedUrl)
        open()
        assertEquals("https://shop.example/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)

        val progress = main.findViewById<View>(R.id.mainProgress)
        client.onPageStarted(web, "https://shop.example/", null)
        assertEquals(View.VISIBLE, progress.visibility)
        // Starting a page also evaluates a script, recognised here by the hide-footer-style text
        // it contains.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("hide-footer-style"))
        client.onPageFinished(web, "https://shop.example/")
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun loadErrorsBlankThePageAndShowTheDialog() {
        open()
        // Code -3 draws no dialog, while a code from AppConfig.WEBVIEW_ERROR_CODES blanks the page
        // to about:blank and shows one.
        client.onReceivedError(web, request("https://shop.example/"), error(-3))
        assertNull(shownDialog())

        client.onReceivedError(web, request("https://shop.example/"), error(AppConfig.WEBVIEW_ERROR_CODES.first()))
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        // Retry loads the shop root again, which is also the URL that failed here.
        shownDialog()!!.findViewById<Button>(R.id.btnRetry).performClick()
        assertEquals("https://shop.example/", shadowOf(web).lastLoadedUrl)

        // An SSL error, given a no-op handler and no certificate, blanks the page the same way;
        // the dialog's exit control then finishes the activity.
        client.onReceivedSslError(web, object : SslErrorHandler() {}, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://shop.example/"))
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        shownDialog()!!.findViewById<TextView>(R.id.btnExit).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun pageStillLoadingAfterTwentySecondsShowsTheDialog() {
        open()
        client.onPageStarted(web, "https://shop.example/", null)
        // Advancing the looper clock by AppConfig.WEBVIEW_LOAD_TIMEOUT with no onPageFinished
        // counts as a failed load: blank page and error dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.WEBVIEW_LOAD_TIMEOUT))
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        assertTrue(shownDialog() != null)
    }

    @Test
    fun backGoesBackInHistoryElseCloses() {
        open()
        // The dispatcher hands back to the activity's callback: one goBack() while history exists,
        // finish once it does not.
        shadowOf(web).setCanGoBack(true)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(main.isFinishing)
        shadowOf(web).setCanGoBack(false)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun systemBarsPadTheRoot() {
        open()
        val root = main.findViewById<View>(R.id.main_root)
        // Insets of 1, 24, 3 and 48 give padding of 1, 24, 3 and 0, so every side but the bottom
        // takes the system-bar inset.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        assertEquals(listOf(1, 24, 3, 0), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun linksAreRoutedByTheirRules() {
        open()
        web.loadUrl("https://shop.example/auth/")
        // With the auth page loaded, the consent PDF link is swallowed: true is returned and
        // nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://shop.example/soglasie_personalnykh.pdf")))
        assertNull(nextStarted())

        // Plain http on the shop host is cancelled and the same path is loaded over https.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://shop.example/catalog/")))
        assertEquals("https://shop.example/catalog/", shadowOf(web).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://shop.example/cart/")))
        // Other shop pages and the payment host return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://yoomoney.ru/checkout/payments/v2/contract/?orderId=1")))
        assertNull(nextStarted())

        // Custom-scheme and external links return true and leave the WebView in an intent carrying
        // their URL; an unrelated host returns false and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tg://resolve?domain=shop")))
        assertEquals(Uri.parse("tg://resolve?domain=shop"), nextStarted()!!.data)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://vk.com/shop")))
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://vk.com/shop"), nextStarted()!!.let { it.action to it.data })
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/")))
        assertNull(nextStarted())
    }

    @Test
    fun loginStateRedirectsShopPages() {
        open()
        // Fakes a finished page whose page check evaluated to the given state, JSON-quoted as
        // evaluateJavascript delivers strings.
        fun finish(url: String, pageCheck: String) {
            client.onPageFinished(web, url)
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"$pageCheck\"")
        }
        // A shop page reporting no login goes to the auth page; the auth page reporting a login
        // goes to the shop root.
        finish("https://shop.example/catalog/", "NOT_AUTHORIZED")
        assertEquals("https://shop.example/auth/", shadowOf(web).lastLoadedUrl)
        finish("https://shop.example/auth/", "AUTHORIZED")
        assertEquals("https://shop.example/", shadowOf(web).lastLoadedUrl)

        // With the login cookie set, the auth page goes to the root even though its page check
        // says not authorized.
        web.loadUrl("https://shop.example/auth/")
        CookieManager.getInstance().setCookie("https://shop.example/", "BITRIX_SM_LOGIN=buyer")
        finish("https://shop.example/auth/", "NOT_AUTHORIZED")
        assertEquals("https://shop.example/", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun microphoneIsGrantedOnlyWithTheAppsPermission() {
        open()
        val answers = mutableListOf<String>()
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://shop.example/")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += "grant " + resources.toList() }
            override fun deny() { answers += "deny" }
        }
        // Without RECORD_AUDIO the audio request is denied and the activity asks the system for
        // that permission.
        shadowOf(web).webChromeClient.onPermissionRequest(request)
        assertEquals(listOf("deny"), answers)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once the permission is held, the same request is granted exactly the resources it asked
        // for.
        shadowOf(web).webChromeClient.onPermissionRequest(request)
        assertEquals("grant [${PermissionRequest.RESOURCE_AUDIO_CAPTURE}]", answers.last())
    }

    @Test
    fun newerVersionOnTheShopOffersTheUpdateScreen() {
        File(site.root, "po_android").mkdir()
        // 2.0 counts as newer here, so opening the main screen offers the update.
        File(site.root, "po_android/version.txt").writeText("2.0")
        open()
        idleUntil { shownDialog() != null }
        val dialog = shownDialog() as AlertDialog
        assertEquals("Доступно обновление", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling after the click lets posted work run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UpdateActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
