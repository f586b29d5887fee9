/*
 * Login request data that stays fixed after construction except authResp, the one var, which can
 * store an HttpResponse on the same instance.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.HttpResponse
import casa.keys.vault.model.OTPCode
import casa.keys.vault.redux.Action

data class LoginAction(
    val email: String,
    val password: String,
    val useLockScreen: Boolean,
    val signedData: String?,
    val otpCode: OTPCode?,
    var authResp: HttpResponse? = null,
    val acceptedMarketingEmails: Boolean? = null,
    val hcaptchaToken: String? = null
) : Action() {
    /**
     * Replaces the generated data-class toString so that logs show *** instead of the password.
     */
    override fun toString(): String =
        "LoginAction(email=$email, password=***, useLockScreen=$useLockScreen, signedData=$signedData, " +
            "otpCode=$otpCode, authResp=$authResp, acceptedMarketingEmails=$acceptedMarketingEmails, " +
            "hcaptchaToken=$hcaptchaToken)"
}
