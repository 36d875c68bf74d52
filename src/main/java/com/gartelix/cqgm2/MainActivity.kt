/*
 * Hosts one WebView that loads a mobile web front end whose address is a fixed base plus the
 * wpfe_brand_name string and a "mobile" segment, and hands any navigation outside that prefix to
 * other apps. A WebViewClient records whether any load under the prefix failed, and when a
 * prefixed page finishes it either shows the WebView in place of the splash screen or hides it and
 * offers a retry. One CqgfaWpfeInterop instance is exposed to page scripts as cfaMisc and is also
 * used by the token receiver and the settings import, so both depend on onCreate having created
 * it. The lifecycle overrides pause and resume the WebView, dispose pending Rx subscriptions on
 * stop, and unregister the receiver and destroy the WebView on destroy.
 */
package com.gartelix.cqgm2

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.gartelix.cqgm2.databinding.ActivityMainBinding
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import io.reactivex.disposables.CompositeDisposable

import java.util.logging.Level
import java.util.logging.Logger

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Holds the settings-import subscription; onStop clears it, so a result that arrives after the
     * activity stops is dropped and the old preferences are not removed.
     */
    private val disposableContainer = CompositeDisposable()

    /**
     * Created in onCreate; onRequestPermissionsResult either flushes or releases it for request
     * code 1.
     */
    var fileSaver: CqgfaFileSaver? = null
    /**
     * Time in milliseconds of the last back press that showed the exit hint; the starting value of
     * 0 makes the first press always show the hint.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Kept so that the confirming second press can cancel the hint still on screen.
     */
    private var backPressToast: Toast? = null
    private var cqgfaWpfeInterop: CqgfaWpfeInterop? = null
    lateinit var binding: ActivityMainBinding
    /**
     * Registered in onCreate for the local action "CqgfaFirebaseMessagingService.NewToken" and
     * unregistered in onDestroy.
     */
    private val cfaFirebaseInstanceIdServiceBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing extra becomes an empty string, so the check below skips both saving
                // and notifying.
                val token: String = intent.getStringExtra("token") ?: ""
                if (!TextUtils.isEmpty(token)) {
                    // The token is stored first, and only then is the web front end told about the
                    // refresh through the bridge.
                    CqgfaApplication.sharedPreferences?.saveFirebaseToken(token)
                    cqgfaWpfeInterop!!.onFirebaseInstanceIdTokenRefresh()
                }
            }
        }

    /**
     * Order matters here: Play services are checked, the layout is inflated, the receiver is
     * registered, and the clients, settings and bridge are attached before loadUrl, so every
     * handler is in place for the first request.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ensurePlayServicesInstalled()

        // In debug mode - enable chrome devtools web inspector debugging
        if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
            // Runs only for debuggable builds, when the FLAG_DEBUGGABLE bit is set in the
            // application flags.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Layout is here
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                cfaFirebaseInstanceIdServiceBroadcastReceiver,
                IntentFilter("CqgfaFirebaseMessagingService.NewToken")
            )

        // Make webview background transparent to hide it under the splash screen.
        binding.mainWebview.setBackgroundColor(Color.TRANSPARENT)

        // Build the wpfe url from the brand name
        val wpfeUrl: String =
            Uri.parse("https://m.gartelix.com/").buildUpon().appendPath(getString(R.string.wpfe_brand_name))
                .appendPath("mobile").build().toString()


        // Add WebViewClient
        binding.mainWebview.webViewClient = object : WebViewClient() {
            // Set by any error reported for a prefixed url, subresources included, and cleared
            // whenever navigation to a prefixed url starts; onPageFinished reads it to choose
            // between showing the page and the retry dialog.
            var mainUrlLoadingFailed = false

            // Request-based variant; returning true stops the WebView from loading the url, which
            // is instead offered to external apps.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Example: if the brand name is "x", wpfeUrl ends in "/x/mobile", so
                // ".../x/mobile/home" stays in the WebView while any other host or brand path goes
                // to startActionViewActivity.
                val url: String = request.url.toString()

                // Override urls not from wpfe - start action view activity instead
                if (!url.startsWith(wpfeUrl)) {
                    startActionViewActivity(request.url)
                    return true
                } else {
                    // Loading a wpfe url - reset the failure flag
                    mainUrlLoadingFailed = false
                    return super.shouldOverrideUrlLoading(view, request)
                }
            }

            // String-based overload, used by WebView versions that predate the request variant; it
            // applies the same prefix rule.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // Override urls not from wpfe - start action view activity instead
                if (!url.startsWith(wpfeUrl)) {
                    startActionViewActivity(Uri.parse(url))
                    return true
                } else {
                    // Loading a wpfe url - reset the failure flag
                    mainUrlLoadingFailed = false
                    return super.shouldOverrideUrlLoading(view, url)
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)

                val failingUrl = request?.url.toString()
                // Any HTTP error response for a prefixed url, main page or resource, marks the
                // load as failed.
                if (failingUrl.startsWith(wpfeUrl) && errorResponse?.statusCode != 200) {
                    mainUrlLoadingFailed = true
                }
            }


            // Legacy overload for network-level failures such as a failed host lookup or a
            // timeout; only prefixed urls set the flag.
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)

                if (failingUrl != null && failingUrl.startsWith(wpfeUrl)) {
                    mainUrlLoadingFailed = true
                }
            }

            // Newer overload; it can also report failures of subresources, so a failed prefixed
            // resource counts as a failed load.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)

                val failingUrl = request?.url.toString()
                if (failingUrl.startsWith(wpfeUrl)) {
                    mainUrlLoadingFailed = true
                }
            }

            // Only prefixed pages change visibility; retry calls recreate, which reruns onCreate
            // with a fresh client and flag, while cancelling the dialog finishes the activity.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                if (url?.startsWith(wpfeUrl)!!) {
                    if (mainUrlLoadingFailed) {

                        // Make main activity webview GONE so it can't be touched by user
                        binding.mainWebview.visibility = View.GONE

                        // Instead - show the connection failure message
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle(R.string.connection_failed_title)
                            .setMessage(R.string.connection_failed_message)
                            .setPositiveButton(R.string.connection_failed_try_again) { _, _ -> recreate() } // recreate current activity.
                            .setOnCancelListener { finish() }.create().show()
                    } else {
                        binding.mainWebview.visibility = View.VISIBLE // show webview.
                        binding.mainSplashScreenView.visibility =
                            View.GONE // hide splash screen once main page is loaded.
                    }
                }
            }
        }

        // Add WebChromeClient
        binding.mainWebview.webChromeClient = object : WebChromeClient() {
            // Page console output goes to the java.util.logging logger named WpfeWebView.
            private val mWebViewLogger: Logger = Logger.getLogger("WpfeWebView")
            // Returning true tells the WebView the app owns the dialog, so result must be settled:
            // OK confirms, while Cancel and dismissing the dialog both cancel.
            override fun onJsConfirm(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                // Display default JavaScript confirm messages using android dialog

                AlertDialog.Builder(this@MainActivity)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(
                        android.R.string.ok
                    ) { _, _ -> result.confirm() }
                    .setNegativeButton(
                        android.R.string.cancel
                    ) { _, _ -> result.cancel() }
                    .setOnCancelListener { _ -> result.cancel() }
                    .create().show()
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // ERROR maps to SEVERE, WARNING to WARNING, and every other level such as LOG,
                // DEBUG or TIP to INFO.
                val level: Level = if (consoleMessage.messageLevel() === MessageLevel.ERROR) {
                    Level.SEVERE
                } else if (consoleMessage.messageLevel() === MessageLevel.WARNING) {
                    Level.WARNING
                } else {
                    Level.INFO
                }
                mWebViewLogger.log(level, consoleMessage.message())
                // Returning true marks the message as handled, so the WebView does not log it
                // itself.
                return true
            }
        }

        // JavaScript is needed by the front end and by the cfaMisc bridge.
        binding.mainWebview.settings.javaScriptEnabled = true
        binding.mainWebview.settings.domStorageEnabled = true
        binding.mainWebview.settings.databaseEnabled = true
        // Pages loaded from file urls cannot read other files or reach other origins.
        binding.mainWebview.settings.allowFileAccessFromFileURLs = false
        binding.mainWebview.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.mainWebview.settings.allowUniversalAccessFromFileURLs = false
        // With multiple windows off, window.open loads its target in this same WebView, where
        // shouldOverrideUrlLoading still applies the prefix rule.
        binding.mainWebview.settings.setSupportMultipleWindows(false)

        // Setup cache
        binding.mainWebview.settings.setAppCacheEnabled(true)
        // Cache files go in the app cache directory, with the size limit set to Long.MAX_VALUE.
        binding.mainWebview.settings.setAppCachePath(cacheDir.absolutePath)
        binding.mainWebview.settings.setAppCacheMaxSize(Long.MAX_VALUE)
        // LOAD_DEFAULT uses cached resources as the HTTP cache headers allow.
        binding.mainWebview.settings.cacheMode = WebSettings.LOAD_DEFAULT
        CookieManager.getInstance().acceptCookie()
        cqgfaWpfeInterop = CqgfaWpfeInterop(this)
        // Attached before loadUrl so the first page already sees the cfaMisc object; an added
        // interface only shows up on the next page load.
        binding.mainWebview.addJavascriptInterface(cqgfaWpfeInterop!!, "cfaMisc")
        fileSaver = CqgfaFileSaver(this)
        binding.mainWebview.loadUrl(wpfeUrl)
    }

    /**
     * Called from onCreate and from every onResume, so returning from the install or update prompt
     * checks the status again.
     */
    private fun ensurePlayServicesInstalled() {
        // Check for valid google play services .apk.
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val statusCode = googleApiAvailability.isGooglePlayServicesAvailable(this)
        if (statusCode != ConnectionResult.SUCCESS) {
            // Asks the user, through the Play services UI, to install, update or enable the
            // services.
            googleApiAvailability.makeGooglePlayServicesAvailable(this)
        }
    }

    /**
     * Returns true when an activity accepted the uri and false when none exists; goToPlayMarket
     * uses false to fall back.
     */
    internal fun startActionViewActivity(uri: Uri): Boolean {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            return true
        } catch (ex: ActivityNotFoundException) {
            logger.log(Level.WARNING, "Unsupported uri scheme: $uri.", ex)
        }
        return false
    }

    fun goDemo() {
        // Opens the store listing of the stage package.
        goToPlayMarket("com.gartelix.cqgm2.stage")
    }

    fun goLive() {
        goToPlayMarket("")
    }

    /**
     * Tries the market scheme first, which needs a store app, then the web store page; an empty
     * package name returns at once.
     */
    private fun goToPlayMarket(wpfePackageName: String) {
        if (TextUtils.isEmpty(wpfePackageName)) {
            return
        }
        var uri = Uri.parse("market://details?id=$wpfePackageName")
        if (!startActionViewActivity(uri)) {
            uri = Uri.parse("http://play.google.com/store/apps/details?id=$wpfePackageName") //fallback
            startActionViewActivity(uri)
        }
    }

    /**
     * Moves the allowed settings from the "cqgfa-pref" file into the web front end; only listed
     * keys that are present are sent, and nothing happens when none are.
     */
    fun onCfaSettingsImportRequested() {
        val sharedPreferences: SharedPreferences =
            getSharedPreferences("cqgfa-pref", Context.MODE_PRIVATE)
        val settingsKeys = listOf(
            "account_symbol_based_settings",
            "ord_notify_notify_on_order_fill",
            "ord_notify_notify_on_partial_fill",
            "ord_notify_notify_on_order_rejected",
            "notify_on_order_modification",
            "notify_on_order_not_acknowledged_timeout_ms",
            "notify_on_order_not_filled_timeout_ms",
            "ord_notify_notify_on_order_placed",
            "ord_notify_notify_on_order_parked",
            "ord_warn_on_first_notice_and_last_trade_date",
            "show_notifications_only_of_current_user",
            "match_intraday_first",
            "position_summary_ote_display_mode",
            "position_summary_aggregation_mode",
            "global_ote_calculation_mode",
            "reporting_currency",
            "use_yesterday_settlement_to_calc_ote",
            "is_price_fallback_to_settlement_enabled",
            "park_and_activate_enabled",
            "oco_orders_enabled",
            "order_comments_enabled",
            "show_parked_orders_in_instrument_working_order_lists",
            "hot_one_click_order_entry",
            "cancel_orders_by_right_click",
            "cancel_all_orders",
            "liquidate_all_positions",
            "go_flat_enabled",
            "account_ote_calculation_mode_settings",
            "account_display_format",
            "go_market_enabled",
            "symbol_price_format_settings",
            "dom_trader_preferences",
            "is_sending_diagnostic_and_usage_data_allowed",
            "confirm_logoff",
            "order_fill_or_reject_push_notification_enabled"
        )
        val allPreferences: Map<String, *> = sharedPreferences.all
        // LinkedHashMap keeps the order in which the preferences were read.
        val acceptablePreferences: MutableMap<String, Any?> = LinkedHashMap()
        for ((key, value) in allPreferences) {
            if (settingsKeys.contains(key)) {
                acceptablePreferences[key] = value
            }
        }
        if (acceptablePreferences.isEmpty()) {
            return
        }
        val jsonObject = JSONObject()
        for ((key, value) in acceptablePreferences) {
            jsonObject.put(key, value)
        }
        // The JSON text is quoted once more to form a string literal; for example
        // {"confirm_logoff":true} becomes "{\"confirm_logoff\":true}".
        val settingsJson: String = JSONObject.quote(jsonObject.toString())
        // Keys are removed only when the bridge reports true; false or an error leaves them for a
        // later import.
        disposableContainer.add(cqgfaWpfeInterop!!.onCfaSettingsImport(settingsJson).subscribe(
            { isSaved: Boolean ->
                if (isSaved) {
                    // Clear source preferences once target preferences were persisted successfully
                    val editor: SharedPreferences.Editor = sharedPreferences.edit()
                    // Removes only the keys that were sent; other entries in the file stay.
                    for ((key) in acceptablePreferences) {
                        editor.remove(key)
                    }
                    editor.apply()
                }
            }) { error: Throwable? -> })
    }

    /**
     * Request code 1 decides what happens to fileSaver; an empty result, as from an interrupted
     * request, counts as denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted so save the file
                fileSaver!!.flush()
            } else {
                //Permission is denied
                fileSaver!!.release()
            }
        }
    }

    /**
     * Back steps through WebView history first; at its start, two presses within 3500 ms exit.
     * Example: a press at 10000 shows the hint; one at 12000 exits since 10000 is not below 8500;
     * one at 14000 shows the hint again.
     */
    override fun onBackPressed() {
        if (binding.mainWebview.canGoBack()) {
            binding.mainWebview.goBack()
        } else {
            // should press back button twice to close the app in 3.5 seconds.
            if (lastBackPressTime < System.currentTimeMillis() - 3500) {
                backPressToast =
                    Toast.makeText(this, R.string.press_back_again_to_close_app, Toast.LENGTH_LONG)
                backPressToast!!.show()
                lastBackPressTime = System.currentTimeMillis()
            } else {
                if (backPressToast != null) {
                    backPressToast!!.cancel()
                }

                // Pass to super - close the app
                super.onBackPressed()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ensurePlayServicesInstalled()
        // Resumes the timers that onPause paused; timer pausing affects every WebView in the
        // process, not only this one.
        binding.mainWebview.resumeTimers()
        binding.mainWebview.onResume()
    }

    override fun onPause() {
        // The page is paused first, then the timers, both before super.onPause.
        binding.mainWebview.onPause()
        binding.mainWebview.pauseTimers()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // clear disposes current subscriptions but keeps the container usable when the activity
        // starts again.
        disposableContainer.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(cfaFirebaseInstanceIdServiceBroadcastReceiver)
        // The WebView is detached from its parent before destroy, because destroy should only be
        // called on a WebView that is no longer attached.
        binding.activityMain.removeView(binding.mainWebview)
        binding.mainWebview.destroy()
    }

    companion object {
        /**
         * Used by startActionViewActivity to log uris that no activity can open.
         */
        private val logger = Logger.getLogger(MainActivity::class.java.name)
    }
}
