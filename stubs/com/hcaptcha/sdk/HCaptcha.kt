// Stand-in for the hCaptcha Android SDK (com.hcaptcha.sdk, not served by any registry): no challenge is shown;
// a verification opens and then succeeds with a token generated here.
package com.hcaptcha.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.UUID

class HCaptchaTokenResponse(val tokenResult: String)

class HCaptchaException(message: String) : Exception(message)

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(exception: HCaptchaException)
}

fun interface OnOpenListener {
    fun onOpen()
}

class HCaptcha private constructor() {
    private var siteKey: String? = null
    private val successListeners = mutableListOf<OnSuccessListener<HCaptchaTokenResponse>>()
    private val failureListeners = mutableListOf<OnFailureListener>()
    private val openListeners = mutableListOf<OnOpenListener>()

    fun setup(siteKey: String): HCaptcha = apply { this.siteKey = siteKey }

    /** Answers on the main thread, as the SDK does once its challenge closes: a failure if [setup] was never called. */
    fun verifyWithHCaptcha(): HCaptcha = apply {
        Handler(Looper.getMainLooper()).post {
            if (siteKey == null) {
                val error = HCaptchaException("hCaptcha was not set up with a site key")
                failureListeners.forEach { it.onFailure(error) }
            } else {
                openListeners.forEach { it.onOpen() }
                val response = HCaptchaTokenResponse(UUID.randomUUID().toString())
                successListeners.forEach { it.onSuccess(response) }
            }
        }
    }

    fun addOnSuccessListener(listener: OnSuccessListener<HCaptchaTokenResponse>): HCaptcha =
        apply { successListeners += listener }

    fun addOnFailureListener(listener: OnFailureListener): HCaptcha = apply { failureListeners += listener }

    fun addOnOpenListener(listener: OnOpenListener): HCaptcha = apply { openListeners += listener }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun getClient(activity: Activity): HCaptcha = HCaptcha()
    }
}
