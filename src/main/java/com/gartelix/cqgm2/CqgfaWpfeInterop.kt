/*
 * Exposes device details, app identifiers, stored tokens and a set of actions to JavaScript
 * running in the main activity's web view, and calls back into that page. Bridge methods are
 * entered off the UI thread, so every action that touches the activity is posted through
 * runOnUiThread. Replies go back by evaluating script on window.wpfeMisc, guarded so nothing runs
 * when that object is absent. An asynchronous request carries a requestId from the page, and
 * execAsyncRequestResult echoes it back so the page can match each answer to its call.
 */
package com.gartelix.cqgm2

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.JavascriptInterface
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.JsonPrimitive
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.Executor
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Keeps only the activity reference; every bridge property below is computed once, when the
 * instance is built.
 */
class CqgfaWpfeInterop(
    private val mainActivity: MainActivity
){
    companion object {
        private val logger = Logger.getLogger(CqgfaWpfeInterop::class.simpleName ?: "")
    }

    /**
     * Read once at construction, so a locale change afterwards is not reflected here.
     */
    @get:JavascriptInterface
    val langId = Locale.getDefault().language

    @get:JavascriptInterface
    val clientAppId = "<CLIENT_APP_ID>"

    @get:JavascriptInterface
    val appVersion = "2.2.45004"

    /**
     * Stays null for the life of this instance if appState was not yet set when it was built.
     */
    @get:JavascriptInterface
    val appInstanceId = CqgfaApplication.appState?.appInstanceId

    /**
     * Joins two values with an underscore, e.g. androidId "abc" and instance id "42" give
     * "abc_42"; a null part is formatted as the text "null".
     */
    @get:JavascriptInterface
    val appFingerprint = String.format("%s_%s",
        CqgfaApplication.appState?.androidId, CqgfaApplication.appState?.appInstanceId)

    @get:JavascriptInterface
    val deviceModelInfo = String.format("%s %s",
        Build.MANUFACTURER, Build.MODEL)

    /**
     * For example, release 13 on SDK 33 gives "Android 13, API 33".
     */
    @get:JavascriptInterface
    val operatingSystemInfo = String.format("Android %s, API %s",
        Build.VERSION.RELEASE, Build.VERSION.SDK_INT)

    @get:JavascriptInterface
    val firebaseCloudMessagingSenderId: String = "<FIREBASE_SENDER_ID>";

    /**
     * Null when shared preferences are not available or hold no token.
     */
    @JavascriptInterface
    fun getFirebaseCloudMessagingToken(): String? {
        return CqgfaApplication.sharedPreferences?.firebaseToken
    }

    @JavascriptInterface
    fun getCausRefreshToken(): String? {
        return CqgfaApplication.vault?.refreshToken
    }

    /**
     * Through the safe call, nothing is stored and no error is raised when the vault is null.
     */
    @JavascriptInterface
    fun saveCausRefreshToken(token: String, tokenExpirationTimeUtc: Long) {
        CqgfaApplication.vault?.saveRefreshToken(token, tokenExpirationTimeUtc)
    }

    @JavascriptInterface
    fun clearCausRefreshToken() {
        CqgfaApplication.vault?.clearRefreshToken()
    }

    @JavascriptInterface
    fun goToLive() {
        logger.log(Level.INFO, "goToLive")
        mainActivity.runOnUiThread {
            mainActivity.goLive()
        }
    }

    @JavascriptInterface
    fun goToDemo() {
        logger.log(Level.INFO, "goToDemo")
        mainActivity.runOnUiThread {
            mainActivity.goDemo()
        }
    }

    /**
     * The content is handed to fileSaver first. It is flushed only when write permission is
     * already granted; otherwise a permission request with request code 1 is raised instead.
     */
    @JavascriptInterface
    fun saveTextFile(fileName: String, fileContent: String, mimeType: String) {
        logger.log(Level.INFO, "saveTextFile fileName" + fileName)
        mainActivity.runOnUiThread {
            mainActivity.fileSaver!!.write(fileName,  fileContent, mimeType)
            if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    mainActivity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1
                )
            } else {
                mainActivity.fileSaver!!.flush()
            }
        }
    }

    @JavascriptInterface
    fun onCfaSettingsImportRequested() {
        logger.log(Level.INFO, "onCfaSettingsImportRequested")
        mainActivity.runOnUiThread {
            mainActivity.onCfaSettingsImportRequested()
        }
    }

    /**
     * Only the "authenticate" action is handled; any other action is logged at SEVERE and no reply
     * reaches the page.
     */
    @JavascriptInterface
    fun execAsyncRequest(requestId: String, action: String) {
        when (action) {
            "authenticate" -> { execAuthenticateAction(requestId) }
            else -> { logger.log(Level.SEVERE, "Unknown async action: $action.") }
        }
    }

    /**
     * Tells the page that the messaging token changed; the script's return value is ignored.
     */
    fun onFirebaseInstanceIdTokenRefresh() {
        mainActivity.binding.mainWebview.evaluateJavascript(
            "if (window.wpfeMisc) window.wpfeMisc.onFirebaseInstanceIdTokenRefresh();") {}
    }

    /**
     * The JSON text is inserted directly as a JavaScript argument. The evaluation callback emits
     * one value and completes, and firstOrError turns that into the Single. A result of "true"
     * gives true; null or any other text gives false.
     */
    fun onCfaSettingsImport(importSettingsJsonString: String): Single<Boolean> {
        val subject = PublishSubject.create<Boolean>()
        mainActivity.binding.mainWebview.evaluateJavascript(
            "if (window.wpfeMisc) window.wpfeMisc.onCfaSettingsImport(${importSettingsJsonString});") {
                result ->
            subject.onNext(result?.toBoolean()?: false)
            subject.onComplete()
        }
        return subject.firstOrError()
    }

    /**
     * The prompt is built on the UI thread and its callbacks run on the main executor. A rejected
     * fingerprint reaches no override here, so nothing is sent back until success or an error ends
     * the prompt.
     */
    private fun execAuthenticateAction(requestId: String) {
        mainActivity.runOnUiThread {
            val executor: Executor = ContextCompat.getMainExecutor(mainActivity)
            val biometricPrompt = BiometricPrompt(mainActivity, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        // Devices without usable biometrics are treated as authenticated
                        val result = when (errorCode) {
                            // Other errors, such as the user pressing the negative button or
                            // cancelling, give false.
                            BiometricPrompt.ERROR_NO_BIOMETRICS,
                            BiometricPrompt.ERROR_HW_NOT_PRESENT -> true
                            else -> false
                        }
                        val resultAsJson = JsonPrimitive(result).toString()
                        execAsyncRequestResult(requestId, result, resultAsJson)
                    }

                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult
                    ) {
                        super.onAuthenticationSucceeded(result)
                        val resultAsJson = JsonPrimitive(true).toString()
                        execAsyncRequestResult(requestId, true, resultAsJson)
                    }
                })

            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(mainActivity.getString(
                    R.string.biometric_authentication_title,
                    mainActivity.getString(R.string.app_name)))
                .setNegativeButtonText(mainActivity.getString(
                    R.string.biometric_authentication_negative_button_text))
                .build()

            biometricPrompt.authenticate(promptInfo)
        }
    }

    /**
     * Sends the result both as a bare boolean and as quoted JSON, e.g. requestId "r1" with true
     * becomes onAsyncRequestResult('r1', true, 'true').
     */
    private fun execAsyncRequestResult(requestId: String, result: Boolean, resultAsJson: String) {
        mainActivity.binding.mainWebview.evaluateJavascript(
            "if (window.wpfeMisc) window.wpfeMisc.onAsyncRequestResult('${requestId}', $result, '$resultAsJson');") { }
    }
}
