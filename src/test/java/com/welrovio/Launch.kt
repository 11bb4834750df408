/*
 * Holds helpers shared by the Robolectric tests for driving the app as Android would: starting
 * activities through the manifest, reading what the app started or showed, marking the network
 * online and waiting for background work. Started activities are only recorded by Robolectric, so
 * tests chain nextStarted() into build() to reach the following screen.
 */
package com.welrovio

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Builds [intent]'s activity as Android would, through the manifest. */
fun build(intent: Intent): ActivityController<out Activity> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)

/** The intent that starts the manifest's launcher activity. */
fun launcherIntent(): Intent = RuntimeEnvironment.getApplication().let { it.packageManager.getLaunchIntentForPackage(it.packageName)!! }

/** Starts the manifest's launcher activity. */
fun launchApp(): Activity = build(launcherIntent()).setup().get()

/** The intent of the activity that the app started last, if any. */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** The dialog that the app showed last, while it is still showing. */
fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** Gives the active network (Robolectric's: cellular, without internet) the internet capability. */
fun goOnline() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // A fresh capabilities object carries no transports or capabilities, so both are added before
    // it replaces those of the active network.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Runs the main looper until [done] holds, while the app's own threads work. */
fun idleUntil(done: () -> Boolean) {
    // A fifteen-second wall-clock limit makes a condition that never comes true fail with a
    // timeout instead of hanging the test.
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep leaves time for the app's other threads between passes over the main
        // looper's queued messages.
        Thread.sleep(5)
    }
}
