/*
 * Drives the launcher activity next to a ShopServer that publishes version and changelog files,
 * with the network online unless a test takes it away. The tests wait on the background checks
 * with idleUntil. They then read the progress bar, the shown dialog, or the intent started by the
 * finishing splash, which picks between the main and update screens.
 */
package com.welrovio

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.view.ViewGroup
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.children
import org.junit.After
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @get:Rule val site = TemporaryFolder()
    private lateinit var server: ShopServer

    @Before fun serve() {
        server = ShopServer(site.root)
        goOnline()
    }

    @After fun stop() = server.close()

    /**
     * A null version deletes version.txt so the server answers 404. Otherwise the version is
     * written with a trailing newline, and changelog.txt is always rewritten, empty by default.
     */
    private fun publish(version: String?, changelog: String = "") {
        File(site.root, "po_android").mkdirs()
        File(site.root, "po_android/changelog.txt").writeText(changelog)
        File(site.root, "po_android/version.txt").run { if (version == null) delete() else writeText("$version\n") }
    }

    /** Waits for the splash to finish, and gives the intent of the screen that it opened. */
    private fun nextScreen(splash: Activity): Intent? {
        idleUntil { splash.isFinishing }
        return nextStarted()
    }

    @Test
    fun splashShowsVersionLettersParticlesPulseAndProgress() {
        publish("1.0")
        // Only create() runs here, so the layout is inspected before start and resume run the
        // animations.
        val controller = build(launcherIntent()).create()
        val splash = controller.get()
        assertTrue(splash is SplashActivity)
        assertEquals("v 1.0", splash.findViewById<TextView>(R.id.tvVersion).text.toString())
        val letters = splash.findViewById<LinearLayout>(R.id.textContainer).children.map { it as TextView }.toList()
        assertEquals("ДЕТТАЛЬРОМ", letters.joinToString("") { it.text })
        // The title is one TextView per letter: seven black, then three red.
        assertEquals(List(7) { Color.BLACK } + List(3) { Color.RED }, letters.map { it.currentTextColor })
        val content = splash.findViewById<ViewGroup>(android.R.id.content)
        // The particle ImageViews sit directly in the content view beside the layout, and are gone
        // once their animations end.
        val particles = content.children.filterIsInstance<ImageView>().toList()
        assertEquals(15, particles.size)
        assertTrue(particles.all { it.drawable != null })

        // Robolectric runs the animations to their end: the particles have fallen, the logo pulses.
        controller.start().postCreate(null).resume().visible()
        assertEquals(1, content.childCount)
        assertTrue(splash.findViewById<ImageView>(R.id.logo).animation is ScaleAnimation)
        val status = splash.findViewById<TextView>(R.id.tvLoading)
        // While the checks run, the status line shows a fixed label and a percentage.
        idleUntil { status.text.matches(Regex("Проверка сети: \\d+%")) }
        nextScreen(splash)
    }

    @Test
    fun versionDecidesBetweenMainAndUpdateScreens() {
        publish("1.0")
        assertEquals(MainActivity::class.java.name, nextScreen(launchApp())!!.component!!.className)

        // The changelog reaches the update screen's extra without its trailing newline.
        publish("2.0", "Новое в 2.0\n")
        val update = nextScreen(launchApp())!!
        assertEquals(UpdateActivity::class.java.name, update.component!!.className)
        assertEquals("Новое в 2.0", update.getStringExtra("CHANGELOG"))

        // A missing version file still leads to the main screen.
        publish(null)
        assertEquals(MainActivity::class.java.name, nextScreen(launchApp())!!.component!!.className)
    }

    @Test
    fun noNetworkShowsDialogWhoseRetryChecksAgainFromZero() {
        publish("1.0")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Null capabilities make the active network offline; the splash stops at 30 percent and
        // shows its dialog.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        val splash = launchApp()
        idleUntil { shownDialog() != null }
        val bar = splash.findViewById<ProgressBar>(R.id.progressBar)
        assertEquals(30, bar.progress)

        goOnline()
        shownDialog()!!.findViewById<Button>(R.id.btnRetry).performClick()
        // Retry restarts the checks from zero, seen as the bar dropping below 30, and this time
        // they pass.
        idleUntil { bar.progress < 30 }
        assertEquals(MainActivity::class.java.name, nextScreen(splash)!!.component!!.className)
    }

    @Test
    fun siteRootOtherThan200ShowsDialogWhoseExitCloses() {
        // With the folder deleted the root answers 404: the checks stop at 60 percent, and exit
        // opens no other screen.
        site.root.deleteRecursively()
        val splash = launchApp()
        idleUntil { shownDialog() != null }
        assertEquals(60, splash.findViewById<ProgressBar>(R.id.progressBar).progress)
        shownDialog()!!.findViewById<TextView>(R.id.btnExit).performClick()
        assertTrue(splash.isFinishing)
        assertNull(nextStarted())
    }
}
