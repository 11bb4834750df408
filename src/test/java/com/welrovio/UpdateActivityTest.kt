/*
 * Checks the update screen in two ways: how it shows the changelog from the CHANGELOG extra, and
 * how its download button drives Robolectric's DownloadManager shadow. The download test walks
 * through a failed download and a retry, then recreates the activity mid-download. It ends with
 * completion broadcasts for a foreign id and for the right one, the latter yielding the install
 * intent.
 */
package com.welrovio

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A null changelog is put as a null extra, which the screen handles like no text.
     */
    private fun open(changelog: String?) =
        build(Intent(app, UpdateActivity::class.java).putExtra("CHANGELOG", changelog)).setup().get() as UpdateActivity

    @Test
    fun showsChangelogOrHidesItsTitleTurnsIconAndIgnoresBack() {
        val update = open("Новое в 2.0")
        assertEquals("Новое в 2.0", update.findViewById<TextView>(R.id.tvChangelog).text.toString())
        assertEquals(View.VISIBLE, update.findViewById<View>(R.id.nsvChangelog).visibility)
        assertTrue(update.findViewById<ImageView>(R.id.ivUpdate).animation is RotateAnimation)
        // Back is swallowed, so the screen stays open.
        update.onBackPressedDispatcher.onBackPressed()
        assertFalse(update.isFinishing)

        val empty = open(null)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.tvWhatsNewTitle).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.nsvChangelog).visibility)
    }

    @Test
    fun downloadEnqueuesApkAndInstallsItWhenThatDownloadCompletes() {
        val controller = build(Intent(app, UpdateActivity::class.java)).setup()
        // Re-read through the controller on every use because recreate() below replaces the
        // activity and its views.
        val button = { controller.get().findViewById<Button>(R.id.btnDownload) }
        button().performClick()
        assertFalse(button().isEnabled)
        assertEquals("Скачивание...", button().text.toString())
        val manager = app.getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(manager).requestCount)
        // Takes the id in the last row of an unfiltered query as the newest request's.
        val lastId = { manager.query(DownloadManager.Query()).use { c -> generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.last() } }
        val failed = lastId()
        val request = shadowOf(shadowOf(manager).getRequest(failed))
        assertEquals(Uri.parse(AppConfig.UPDATE_APK_URL), request.uri)
        // The APK goes to the app's own external Downloads folder under a fixed file name.
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Welrovio.apk")
        assertEquals(Uri.fromFile(apk), request.destination)

        fun complete(id: Long) {
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A failed download installs nothing and lets the user tap again.
        request.status = DownloadManager.STATUS_FAILED
        complete(failed)
        assertNull(nextStarted())
        assertTrue(button().isEnabled)
        button().performClick()
        assertEquals(2, shadowOf(manager).requestCount)
        val id = lastId()

        // A recreated screen keeps the running download and listens for it once.
        controller.recreate()
        assertFalse(button().isEnabled)
        // A single completion receiver after recreation means the old one was not left registered
        // beside the new.
        assertEquals(1, shadowOf(app).getReceiversForIntent(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size)
        shadowOf(shadowOf(manager).getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        // A completion for a different id is ignored even while a download has succeeded.
        complete(id + 1)
        assertNull(nextStarted())
        complete(id)
        // The install intent views the manager's URI for the downloaded file as an APK and grants
        // read access to it.
        val install = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(manager.getUriForDownloadedFile(id), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
