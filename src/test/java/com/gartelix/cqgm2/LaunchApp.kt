package com.gartelix.cqgm2

import android.content.Intent
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start command: launches MainActivity as the launcher does, under Robolectric, which stands in
 * for the device, and prints what a user would see. The web front end's server is not here, so the
 * WebView loads nothing and the splash stays up.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.gartelix.cqgm2", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup().get()
        val binding = activity.binding
        println("Loaded URL: " + shadowOf(binding.mainWebview).lastLoadedUrl)
        println("Showing: " + if (binding.mainSplashScreenView.visibility == View.VISIBLE)
            "splash screen \"" + binding.mainSplashScreenView.text + "\"" else "web page")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog != null && dialog.isShowing) {
            println("Dialog: " + shadowOf(dialog).title + ": " + shadowOf(dialog).message)
        }
    }
}
