/*
 * Shows the update screen with the changelog from SplashActivity and ignores Back. The download
 * button queues the APK with DownloadManager and registers for the system's download-complete
 * broadcast. When the finished ID matches, it opens the package installer on the downloaded file.
 * downloadId links these steps: -1 means nothing is pending, and it is saved across recreation so
 * the receiver is registered again.
 */
package com.welrovio

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat


class UpdateActivity : BaseActivity() {
    private lateinit var btnDownload: Button
    /**
     * -1 means no download is pending; it is set by enqueue, restored from saved state, and set
     * back to -1 when no file is found.
     */
    private var downloadId: Long = -1
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // The broadcast arrives for every download that finishes, so others are ignored and
            // the receiver stays registered.
            if (id == downloadId) {
                installApk()
                // Unregistering twice throws, which this catch and the one in onDestroy absorb.
                try { unregisterReceiver(this) } catch (e: Exception) {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_update)

        // An enabled callback with an empty body means Back does nothing on this screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Блокируем кнопку "Назад"
            }
        })

        val changelog = intent.getStringExtra("CHANGELOG") ?: ""
        val tvChangelog: TextView = findViewById(R.id.tvChangelog)
        val tvWhatsNewTitle: TextView = findViewById(R.id.tvWhatsNewTitle)
        val nsvChangelog: View = findViewById(R.id.nsvChangelog)
        val ivUpdate: ImageView = findViewById(R.id.ivUpdate)
        btnDownload = findViewById(R.id.btnDownload)

        // An empty changelog, including one that failed to load, hides both the title and its
        // scroll view.
        if (changelog.isNotEmpty()) {
            tvChangelog.text = changelog
        } else {
            tvWhatsNewTitle.visibility = View.GONE
            nsvChangelog.visibility = View.GONE
        }

        // Запускаем анимацию вращения
        val rotateAnim = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.rotate_update)
        ivUpdate.startAnimation(rotateAnim)

        btnDownload.setOnClickListener {
            startUpdateDownload()
        }

        // A recreated screen goes on waiting for the download that the last one started.
        downloadId = savedInstanceState?.getLong("downloadId", -1) ?: -1
        if (downloadId != -1L) {
            btnDownload.isEnabled = false
            btnDownload.text = "Скачивание..."
            // Saved state skips startUpdateDownload, so the disabled button and the receiver are
            // set up here again.
            ContextCompat.registerReceiver(this, downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored even when it is -1, which the restore in onCreate treats as nothing pending.
        outState.putLong("downloadId", downloadId)
    }

    override fun onDestroy() {
        // Throws when nothing was registered or the receiver already removed itself; both cases
        // are ignored.
        try { unregisterReceiver(downloadReceiver) } catch (e: Exception) {}
        super.onDestroy()
    }

    private fun startUpdateDownload() {
        // Saves to the app's external files Downloads folder as Welrovio.apk and keeps the
        // notification visible during and after the download.
        val request = DownloadManager.Request(Uri.parse(AppConfig.UPDATE_APK_URL))
            .setTitle("Обновление Welrovio")
            .setDescription("Скачивание новой версии...")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "Welrovio.apk")
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // The returned ID is what the receiver compares against.
        downloadId = dm.enqueue(request)

        // Disabling the button keeps a second tap from queuing another download.
        btnDownload.isEnabled = false
        btnDownload.text = "Скачивание..."

        ContextCompat.registerReceiver(this, downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
    }

    private fun installApk() {
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // A null uri, as for a failed download, starts no install and enables the button again.
        val uri = dm.getUriForDownloadedFile(downloadId)
        if (uri != null) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, and NEW_TASK starts it
                // in its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } else {
            // Resetting the ID and the button lets the user start the download again.
            downloadId = -1
            btnDownload.isEnabled = true
            btnDownload.text = "Скачать"
        }
    }
}
