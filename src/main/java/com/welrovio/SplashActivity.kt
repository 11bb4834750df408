/*
 * Shows an animated splash while a background thread runs checks in a fixed order: device network,
 * then whether the site answers, then comparing the server version text with the installed
 * versionName. Between stages the bar, the percent label and the gear advance one point every 15
 * ms toward 30, 60, 90 and 100. With no network or no reachable site, a dialog that can't be
 * cancelled offers a retry, which runs the checks again from 0, or exit. A different version opens
 * UpdateActivity with the changelog. A matching version, or any exception in these steps, leads to
 * MainActivity. The progress field is shared between the worker thread and the UI-thread posts.
 */
package com.welrovio

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

class SplashActivity : BaseActivity() {
    
    /**
     * Percent from 0 to 100, raised only by smoothProgressTo on the worker thread and reset by
     * performChecks so a retry starts the bar from zero again.
     */
    private var progress = 0
    private lateinit var progressBar: ProgressBar
    private lateinit var tvLoading: TextView
    private lateinit var ivGearProgress: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        progressBar = findViewById(R.id.progressBar)
        tvLoading = findViewById(R.id.tvLoading)
        ivGearProgress = findViewById(R.id.ivGearProgress)
        val logo: ImageView = findViewById(R.id.logo)
        val textContainer: LinearLayout = findViewById(R.id.textContainer)

        // Логотип с анимацией: вращение, прыжок и затем пульсация
        logo.alpha = 0f
        // The logo starts turned, shrunk to nothing and 500 px up, so the animation below moves it
        // back to its layout state.
        logo.rotation = -180f
        logo.scaleX = 0f
        logo.scaleY = 0f
        logo.translationY = -500f // Начальная позиция выше

        logo.animate()
            .alpha(1f)
            .rotation(0f)
            .scaleX(1f)
            .scaleY(1f)
            .translationY(0f)
            .setDuration(1500)
            .setInterpolator(BounceInterpolator())
            .withEndAction {
                // The pulse starts only after the 1.5 s bounce ends, so the two animations never
                // run on the logo at once.
                val pulseAnim = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.logo_pulse)
                logo.startAnimation(pulseAnim)
            }
            .start()

        // Анимация текста "ДЕТТАЛЬРОМ"
        val text = "ДЕТТАЛЬРОМ"
        // Ten entries for the ten letters of the text, black for the first seven and red for the
        // last three; colorIndex indexes this list, so a longer text would run past its end.
        val colors = List(7) { "#000000" } + List(3) { "#FF0000" }

        var colorIndex = 0
        for (char in text) {
            val letter = TextView(this)
            letter.text = char.toString()
            letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.splash_letter_text_size))
            letter.setTextColor(Color.parseColor(colors[colorIndex]))
            letter.typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
            
            // Добавляем тень
            letter.setShadowLayer(20f, 0f, 0f, Color.WHITE)
            
            letter.alpha = 0f
            letter.translationY = -300f
            // Even-indexed letters start tilted left and odd ones tilted right, and each one
            // straightens as it drops.
            letter.rotation = if (colorIndex % 2 == 0) -15f else 15f

            textContainer.addView(letter)

            // Each letter starts 1000 ms plus 150 ms per index after creation: index 9 starts at
            // 2350 ms and lands at 3050 ms.
            letter.animate()
                .alpha(1f)
                .translationY(0f)
                .rotation(0f)
                .setDuration(700)
                .setStartDelay(1000L + (colorIndex * 150L))
                .setInterpolator(BounceInterpolator())
                .start()
            colorIndex++
        }

        addParticles()
        
        try {
            // If this lookup fails, tvVersion keeps the text from the layout.
            val version = packageManager.getPackageInfo(packageName, 0).versionName
            findViewById<TextView>(R.id.tvVersion).text = "v $version"
        } catch (e: Exception) {
        }

        // The checks start at once and run while the animations play.
        performChecks()
    }

    private fun addParticles() {
        // Particles go on the content root so they fall over the whole layout; with no root, none
        // are added.
        val container = findViewById<ViewGroup>(android.R.id.content) ?: return
        val random = Random()
        val screenHeight = resources.displayMetrics.heightPixels.toFloat()
        val screenWidth = resources.displayMetrics.widthPixels.toFloat()
        val density = resources.displayMetrics.density
        
        val particleDrawables = listOf(
            R.drawable.pyjina,
            R.drawable.klyh,
            R.drawable.akkym,
            R.drawable.porzellan,
            R.drawable.lampa
        )

        for (i in 0 until 15) {
            // 50 dp plus a random part below 30 dp, in pixels: at density 2 this is 100 plus 0 to
            // 59, so 100 to 159 px.
            val size = (50 * density + (random.nextInt((30 * density).toInt()))).toInt() // 50-80dp
            val particle = ImageView(this).apply {
                layoutParams = ViewGroup.LayoutParams(size, size)
                setImageResource(particleDrawables[random.nextInt(particleDrawables.size)])
                alpha = 0f
                x = random.nextInt(screenWidth.toInt()).toFloat()
                // Starting at y = -100 puts each particle above the top edge; adding translationY
                // of screenHeight + 100 ends it just below the bottom.
                y = -100f
                rotation = random.nextInt(360).toFloat()
                // Окрашиваем силуэт в белый цвет
                setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)
            }
            container.addView(particle)

            // Each particle fades only to half opacity over 5 to 9 s after a 0 to 3 s delay, and
            // is removed at the end so finished views don't build up.
            particle.animate()
                .alpha(0.5f)
                .translationY(screenHeight + 100f)
                .rotationBy(random.nextInt(1000).toFloat())
                .setDuration(5000L + random.nextInt(4000))
                .setStartDelay(random.nextInt(3000).toLong())
                .setInterpolator(LinearInterpolator())
                .withEndAction {
                    container.removeView(particle)
                }
                .start()
        }
    }

    private fun performChecks() {
        progress = 0
        // Network reads run on a worker thread, since Android forbids network I/O on the main
        // thread.
        Thread {
            try {
                smoothProgressTo(30, "Проверка сети")
                
                if (!isInternetAvailable()) {
                    runOnUiThread { showNoInternetDialog("ERR_INTERNET_DISCONNECTED") }
                    // Stopping here leaves the bar where it was; only the dialog's retry starts a
                    // new run.
                    return@Thread
                }
                
                smoothProgressTo(60, "Соединение с сервером")
                if (!isSiteReachable(AppConfig.SITE_URL)) {
                    runOnUiThread { showNoInternetDialog("ERR_CONNECTION_TIMED_OUT") }
                    return@Thread
                }
                
                smoothProgressTo(90, "Поиск обновлений")
                // trim drops a trailing newline so a file holding "1.2" plus a newline equals
                // versionName "1.2"; if this read throws, the outer catch sends the user to
                // MainActivity.
                val latestVersion = URL(AppConfig.UPDATE_VERSION_URL).readText().trim()
                val currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
                
                // Plain string inequality, so any difference, older or newer, opens the update
                // screen.
                if (latestVersion != currentVersion) {
                    // On failure the changelog is empty, and UpdateActivity then hides its
                    // changelog section.
                    val changelog = try {
                        URL(AppConfig.UPDATE_CHANGELOG_URL).openConnection().apply {
                            connectTimeout = 5000
                            readTimeout = 5000
                        }.inputStream.bufferedReader().use { it.readText().trim() }
                    } catch (e: Exception) { "" }

                    runOnUiThread {
                        val intent = Intent(this, UpdateActivity::class.java).apply {
                            putExtra("CHANGELOG", changelog)
                        }
                        startActivity(intent)
                        // Finishing the splash keeps Back from returning to it from the update
                        // screen.
                        finish()
                    }
                    return@Thread
                }
                
                // When the versions match the bar reaches 100 here and the next call does nothing;
                // after an exception, that call fills the bar from wherever it stopped.
                smoothProgressTo(100, "Загрузка")
            } catch (e: Exception) { /* Ошибки не блокируют вход */ }
            smoothProgressTo(100, "Готово")
            runOnUiThread { proceedToMain() }
        }.start()
    }

    /**
     * Runs on the worker thread and blocks it for 15 ms per point, so 0 to 30 takes about 450 ms
     * and a full run about 1.5 s plus network time. The widths are read once per stage; a zero or
     * negative difference leaves the gear in place for that stage.
     */
    private fun smoothProgressTo(target: Int, message: String) {
        val parentWidth = progressBar.width.toFloat()
        val gearWidth = ivGearProgress.width.toFloat()
        val maxTranslation = parentWidth - gearWidth
        while (progress < target) {
            progress++
            runOnUiThread {
                progressBar.progress = progress
                tvLoading.text = "$message: $progress%"
                
                // Перемещение шестерни
                if (maxTranslation > 0) {
                    // With a 600 px bar and a 60 px gear, maxTranslation is 540, so at 50% the
                    // gear moves 270 px.
                    val moveX = (progress.toFloat() / 100f) * maxTranslation
                    ivGearProgress.translationX = moveX
                    ivGearProgress.translationY = 0f
                }
            }
            try { Thread.sleep(15) } catch (e: Exception) {}
        }
    }

    private fun proceedToMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun isSiteReachable(urlStr: String): Boolean {
        return try {
            // Only HTTP 200 counts as reachable; any other status, a timeout or any exception
            // gives false, and disconnect runs even when reading the status throws.
            val connection = URL(urlStr).openConnection() as HttpURLConnection
            connection.connectTimeout = AppConfig.SPLASH_TIMEOUT
            connection.readTimeout = AppConfig.SPLASH_TIMEOUT
            connection.connect()
            try { connection.responseCode == 200 } finally { connection.disconnect() }
        } catch (e: Exception) { false }
    }

    /**
     * Needs the internet capability plus Wi-Fi, cellular or Ethernet transport; no active network,
     * no capabilities or any other transport alone counts as offline.
     */
    private fun isInternetAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                 capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                 capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }

    private fun showNoInternetDialog(errorCode: String) {
        // A check that ends after the user left the splash shows nothing on the closed screen.
        if (isFinishing || isDestroyed) return
        val dialogView = layoutInflater.inflate(R.layout.dialog_no_internet, null)

        // Not cancellable, so only Retry or Exit closes it.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        val btnRetry = dialogView.findViewById<Button>(R.id.btnRetry)
        val btnExit = dialogView.findViewById<TextView>(R.id.btnExit)

        btnRetry.setOnClickListener {
            dialog.dismiss()
            // Retry runs the whole chain again from 0 on a new thread.
            performChecks()
        }
        btnExit.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        dialog.show()
    }
}
