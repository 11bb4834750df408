/*
 * Walks the whole launch once and prints what each screen shows instead of asserting it. It prints
 * the splash's version text and its last status line, then the URL the following screen loaded.
 * The temporary folder reports exactly the installed versionName, and the network is marked online
 * before launch.
 */
package com.welrovio

import android.webkit.WebView
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer
import java.io.File

/**
 * Starts the app under Robolectric, its host here: the manifest's launcher activity, with the
 * shop's stand-in server (stubs/ShopServer.kt) publishing the installed version, then the screen
 * that it opens. `mvn -q test -Dtest=AppStart` runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val site = TemporaryFolder()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // ShopServer serves paths relative to the folder root, so this file answers requests for
        // po_android/version.txt.
        File(site.newFolder("po_android"), "version.txt").writeText(app.packageManager.getPackageInfo(app.packageName, 0).versionName)
        ShopServer(site.root).use {
            goOnline()
            val splash = launchApp()
            println("${splash.javaClass.simpleName}: ${splash.findViewById<TextView>(R.id.tvVersion).text}")
            // The splash works on its own threads, so this pumps the main looper until it
            // finishes, failing after 15 seconds.
            idleUntil { splash.isFinishing }
            println("${splash.javaClass.simpleName}: ${splash.findViewById<TextView>(R.id.tvLoading).text}")
            // Robolectric only records a started intent, so the next screen is built and set up
            // from it by hand.
            val next = build(nextStarted()!!).setup().get()
            println("${next.javaClass.simpleName}: loads ${shadowOf(next.findViewById<WebView>(R.id.mainWebView)).lastLoadedUrl}")
        }
    }
}
