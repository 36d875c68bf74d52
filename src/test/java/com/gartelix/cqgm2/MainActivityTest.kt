/*
 * Launches MainActivity with a launcher intent and then plays the page's and the WebView's part.
 * The tests call the WebViewClient and WebChromeClient callbacks directly, call the cfaMisc
 * JavaScript interface, and send push tokens through the messaging service. They check dialogs,
 * toasts, started intents, log records and evaluated JavaScript. The activity is built lazily on
 * first use and torn down after each test. Several tests idle the main looper so that broadcasts
 * and posted work run before the checks.
 */
package com.gartelix.cqgm2

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity and its cfaMisc object the way the wpfe page and a page load would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val wpfeUrl = "https://m.gartelix.com/cqgm2/mobile"
    private val application = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Reading activity launches on first use. A test that calls launch() itself must do so before
     * touching any getter, or a second activity would be built.
     */
    private val activity: MainActivity
        get() = (controller ?: launch()).get()
    /**
     * These getters read through activity each time, so after a recreate they follow the new
     * activity's WebView.
     */
    private val webView get() = activity.binding.mainWebview
    private val page get() = shadowOf(webView)
    private val cfaMisc get() = page.getJavascriptInterface("cfaMisc") as CqgfaWpfeInterop

    private fun launch(): ActivityController<MainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }
    }

    /** Every test's activity goes, so that no receiver outlives its test. */
    @After
    fun destroyActivity() {
        // The isDestroyed check keeps a test that destroyed its own activity from being driven
        // through the lifecycle a second time.
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    /**
     * Runs everything queued on the main looper, such as LocalBroadcastManager deliveries and
     * dialog button handlers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A minimal main-frame GET with a user gesture, enough for the client callbacks that take a
     * WebResourceRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Collects what the named java.util.logging logger publishes while action runs. The handler is
     * removed in finally, so later records never land here, even when an assertion inside action
     * throws.
     */
    private fun logged(loggerName: String, action: () -> Unit): List<LogRecord> {
        val logger = Logger.getLogger(loggerName)
        val records = mutableListOf<LogRecord>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { records.add(record) }
            override fun flush() {}
            override fun close() {}
        }
        logger.addHandler(handler)
        try { action() } finally { logger.removeHandler(handler) }
        return records
    }

    private fun sendNewToken(token: String) {
        // Each call creates a fresh service. onNewToken broadcasts the token, and idle() lets the
        // broadcast reach whatever receiver is registered at that moment.
        Robolectric.setupService(CqgfaFirebaseMessagingService::class.java).onNewToken(token)
        idle()
    }

    @Test
    fun launchLoadsWpfeUnderSplashAndLifecycleDrivesWebView() {
        // A device with the Play Store but no Play Services: GoogleApiAvailability prompts for them.
        shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        val controller = launch()
        assertTrue(activity.application is CqgfaApplication)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.VISIBLE, activity.binding.mainSplashScreenView.visibility)
        assertNotNull(page.getJavascriptInterface("cfaMisc"))
        assertEquals(wpfeUrl, page.lastLoadedUrl)
        assertTrue(page.wasOnResumeCalled())
        // The WebView is kept in a local so that it can still be checked through its shadow after
        // the activity is gone.
        val webView = webView
        controller.pause()
        assertTrue(page.wasOnPauseCalled())
        controller.stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        // A null parent shows that destroy detached the WebView from the layout.
        assertNull(webView.parent)
        // A token sent after destroy must not be saved, which shows the activity's receiver was
        // unregistered. The stored token starts empty in each test, so null means nothing was
        // written.
        sendNewToken("after-destroy")
        assertNull(CqgfaApplication.sharedPreferences!!.firebaseToken)
    }

    @Test
    fun pageFinishedWithoutErrorRevealsPage() {
        // With no error recorded first, finishing a page swaps the splash for the WebView.
        page.webViewClient.onPageFinished(webView, "$wpfeUrl/")
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, activity.binding.mainSplashScreenView.visibility)
    }

    @Test
    fun errorForWpfeShowsConnectionFailedDialog() {
        val client = page.webViewClient
        // An error for a resource under the wpfe URL, followed by the page finishing, keeps the
        // WebView hidden and shows the connection-failed dialog instead.
        client.onReceivedError(webView, request("$wpfeUrl/app.js"), error)
        client.onPageFinished(webView, wpfeUrl)
        assertEquals(View.GONE, webView.visibility)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.connection_failed_title), shadowOf(dialog).title)
        // The failing activity is kept so the test can see that the positive button destroyed it
        // and that activity now yields a different instance.
        val failed = activity
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(failed.isDestroyed)
        assertTrue(activity !== failed)
        // The second failure hits the new activity, because the getters now follow it. Cancelling
        // this dialog is expected to finish the activity rather than start again.
        page.webViewClient.onReceivedError(webView, request(wpfeUrl), error)
        page.webViewClient.onPageFinished(webView, wpfeUrl)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun errorsOutsideWpfeOrBeforeANewWpfeNavigationDoNotFailThePage() {
        val client = page.webViewClient
        // This is the four-argument onReceivedError, with a URL on another host. The page still
        // shows, so errors outside the wpfe URL do not fail the load.
        client.onReceivedError(webView, -2, "offline", "https://cdn.example.com/lib.js")
        client.onPageFinished(webView, wpfeUrl)
        assertEquals(View.VISIBLE, webView.visibility)
        // An HTTP error under wpfe, followed by a navigation to a new wpfe page. The page that
        // finishes afterwards stays visible and no dialog appears, so the error does not carry
        // past shouldOverrideUrlLoading.
        client.onReceivedHttpError(webView, request("$wpfeUrl/quotes"), null)
        client.shouldOverrideUrlLoading(webView, request("$wpfeUrl/login"))
        client.onPageFinished(webView, "$wpfeUrl/login")
        assertEquals(View.VISIBLE, webView.visibility)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun linksOutsideWpfeOpenInAnotherAppAndWpfeLinksStay() {
        val client = page.webViewClient
        // For a link off the wpfe URL the client returns true, so the WebView does not load it.
        // The link is handed to another app as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.example.com/news")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.example.com/news", started.dataString)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$wpfeUrl/orders")))
        // Both the request overload and the String overload are checked, since a WebView may call
        // either.
        assertFalse(client.shouldOverrideUrlLoading(webView, "$wpfeUrl/orders"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the mailto link has nowhere to go. The single WARNING record shows the failure is
        // logged, not thrown.
        shadowOf(application).checkActivities(true)
        val records = logged(MainActivity::class.java.name) {
            assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:desk@example.com"))
        }
        assertEquals(Level.WARNING, records.single().level)
    }

    @Test
    fun pageConfirmBecomesNativeDialog() {
        // Answers one page confirm through the native dialog and returns its JsResult. onJsConfirm
        // must return true to show that the app handles the prompt.
        fun confirm(answer: (AlertDialog) -> Unit): JsResult {
            // The empty callback is enough here, because the shadow records whether the result was
            // confirmed or cancelled.
            val result = JsResult {}
            assertTrue(page.webChromeClient.onJsConfirm(webView, wpfeUrl, "Cancel all orders?", result))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Cancel all orders?", shadowOf(dialog).message)
            answer(dialog)
            idle()
            return result
        }
        val ok = confirm { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        assertTrue(ok.result && !shadowOf(ok).wasCancelled())
        // The negative button and cancelling the dialog both count as cancel; only the positive
        // button confirms.
        assertTrue(shadowOf(confirm { it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() }).wasCancelled())
        assertTrue(shadowOf(confirm { it.cancel() }).wasCancelled())
    }

    @Test
    fun pageConsoleGoesToWpfeWebViewLogger() {
        val records = logged("WpfeWebView") {
            for (level in listOf(MessageLevel.ERROR, MessageLevel.WARNING, MessageLevel.LOG)) {
                // Each console message is reported as handled, and its level is mapped: ERROR to
                // SEVERE, WARNING to WARNING, LOG to INFO.
                assertTrue(page.webChromeClient.onConsoleMessage(ConsoleMessage("msg $level", wpfeUrl, 1, level)))
            }
        }
        assertEquals(listOf(Level.SEVERE, Level.WARNING, Level.INFO), records.map { it.level })
        assertEquals("msg ERROR", records[0].message)
    }

    @Test
    fun backGoesBackInHistoryThenNeedsASecondPressToClose() {
        // While the WebView can go back, a back press moves through history instead of closing.
        page.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        page.setCanGoBack(false)
        // At the start of history, the first press only shows the toast and the next press
        // finishes the activity.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.press_back_again_to_close_app), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun appInstanceIdIsKeptAcrossStartsAndMakesTheFingerprint() {
        // The Android id is set before onCreate runs again, so the rebuilt app state picks it up.
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        application.onCreate()
        val first = cfaMisc.appInstanceId
        assertNotNull(first)
        // The fingerprint is the Android id, an underscore, then the instance id: here "a1b2c3_"
        // followed by the stored id.
        assertEquals("a1b2c3_$first", cfaMisc.appFingerprint)
        // A second onCreate and a recreated activity read the id back from cqgfa-pref instead of
        // making a new UUID.
        application.onCreate()
        controller!!.recreate()
        assertEquals(first, cfaMisc.appInstanceId)
    }

    @Test
    fun newPushTokenIsSavedAndThePageTold() {
        // An empty token is neither saved nor passed on: the stored token stays null and no script
        // is evaluated.
        sendNewToken("")
        assertNull(cfaMisc.getFirebaseCloudMessagingToken())
        assertNull(page.lastEvaluatedJavascript)
        sendNewToken("fcm-token-1")
        assertEquals("fcm-token-1", cfaMisc.getFirebaseCloudMessagingToken())
        // The page is only told that a token arrived and fetches it itself. The window.wpfeMisc
        // guard keeps the script from throwing when the page has not defined that object.
        assertEquals("if (window.wpfeMisc) window.wpfeMisc.onFirebaseInstanceIdTokenRefresh();", page.lastEvaluatedJavascript)
    }

    @Test
    fun refreshTokenIsKeptUntilClearedOrExpired() {
        assertNull(cfaMisc.getCausRefreshToken())
        // With an expiry a minute ahead the token comes back. Once cleared it is gone. Saved with
        // an expiry one millisecond past, it already reads null.
        cfaMisc.saveCausRefreshToken("refresh-1", System.currentTimeMillis() + 60_000)
        assertEquals("refresh-1", cfaMisc.getCausRefreshToken())
        cfaMisc.clearCausRefreshToken()
        assertNull(cfaMisc.getCausRefreshToken())
        cfaMisc.saveCausRefreshToken("refresh-2", System.currentTimeMillis() - 1)
        assertNull(cfaMisc.getCausRefreshToken())
    }

    @Test
    fun goToDemoOpensStoreAndGoToLiveDoesNothing() {
        cfaMisc.goToDemo()
        assertEquals("market://details?id=com.gartelix.cqgm2.stage", shadowOf(activity).nextStartedActivity.dataString)
        // goToLive is expected to start nothing.
        cfaMisc.goToLive()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun goToDemoFallsBackToStoreWebPageWithoutStoreApp() {
        val storePage = Uri.parse("http://play.google.com/store/apps/details?id=com.gartelix.cqgm2.stage")
        // Only a browser resolves the http store URL, and with checkActivities(true) the market
        // intent has no handler. goToDemo therefore has to fall back to the web page.
        shadowOf(application.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, storePage),
            ResolveInfo().apply { activityInfo = shadowOf(application.packageManager)
                .addActivityIfNotPresent(ComponentName("com.example.browser", "Browser")) })
        shadowOf(application).checkActivities(true)
        cfaMisc.goToDemo()
        assertEquals(storePage, shadowOf(activity).nextStartedActivity.data)
    }

    /** Answers the permission request as the system does, through the activity's result. */
    private fun answerStoragePermissionRequest(result: Int) {
        // The runtime permission request shows up as an intent started for result, carrying the
        // requested names. The answer comes back through receiveResult in the extras the system
        // would send.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
    }

    @Test
    fun savedTextFileGoesToDownloadsAfterPermission() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        cfaMisc.saveTextFile("denied.csv", "a,b", "text/csv")
        // A denied request leaves no file, so the pending content is dropped and not written
        // later.
        answerStoragePermissionRequest(PackageManager.PERMISSION_DENIED)
        assertFalse(File(downloads, "denied.csv").exists())
        cfaMisc.saveTextFile("orders.csv", "id,qty\n1,5", "text/csv")
        answerStoragePermissionRequest(PackageManager.PERMISSION_GRANTED)
        assertEquals("id,qty\n1,5", File(downloads, "orders.csv").readText())
        // Once the permission is granted up front, saveTextFile writes at once and asks nothing.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        cfaMisc.saveTextFile("fills.txt", "filled", "text/plain")
        assertEquals("filled", File(downloads, "fills.txt").readText())
        // The saved types form a set, so both csv scans collapse into a single entry.
        assertEquals(setOf("text/csv", "text/plain"), ShadowMediaScannerConnection.getSavedMimeTypes())
    }

    @Test
    fun listedSettingsGoToThePageAndAreRemovedOnceSaved() {
        val preferences = application.getSharedPreferences("cqgfa-pref", 0)
        // With none of the listed settings stored, nothing is sent to the page.
        cfaMisc.onCfaSettingsImportRequested()
        assertNull(page.lastEvaluatedJavascript)
        // Of the two keys, only confirm_logoff reaches the page, so "other" is not a listed
        // setting. commit() makes the write synchronous before the request.
        preferences.edit().putBoolean("confirm_logoff", true).putString("other", "x").commit()
        cfaMisc.onCfaSettingsImportRequested()
        // The JSON travels as a JavaScript string literal, hence the escaped quotes.
        assertEquals("if (window.wpfeMisc) window.wpfeMisc.onCfaSettingsImport(\"{\\\"confirm_logoff\\\":true}\");",
            page.lastEvaluatedJavascript)
        // The page answers through the evaluateJavascript callback. "false" keeps the setting, and
        // "true" removes the keys that were sent while leaving the others.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(preferences.contains("confirm_logoff"))
        cfaMisc.onCfaSettingsImportRequested()
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(preferences.contains("confirm_logoff"))
        assertTrue(preferences.contains("other"))
    }

    @Test
    fun authenticateAnswersThePage() {
        // Starts an authenticate request and idles so the biometric prompt appears. It then
        // settles the prompt, idles again so the result reaches the page, and returns the last
        // script.
        fun authenticate(requestId: String, outcome: () -> Unit): String {
            cfaMisc.execAsyncRequest(requestId, "authenticate")
            idle()
            outcome()
            idle()
            return page.lastEvaluatedJavascript
        }
        assertEquals("if (window.wpfeMisc) window.wpfeMisc.onAsyncRequestResult('r1', true, 'true');",
            authenticate("r1") { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
        assertTrue(authenticate("r2") {
            // A device with no biometric hardware answers true, as success does, while a lockout
            // answers false.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT, "none")
        }.endsWith("('r2', true, 'true');"))
        assertTrue(authenticate("r3") {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked")
        }.endsWith("('r3', false, 'false');"))
        // A request name other than authenticate is logged once at SEVERE under the interop
        // class's simple name.
        val records = logged(CqgfaWpfeInterop::class.simpleName!!) { cfaMisc.execAsyncRequest("r4", "scan") }
        assertEquals(Level.SEVERE, records.single().level)
    }
}
