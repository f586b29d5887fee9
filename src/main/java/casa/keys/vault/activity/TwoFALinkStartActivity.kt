/*
 * Shows the user a newly issued two-factor secret and lets them copy it, hand it to an
 * authenticator app, or go on to confirm it. The secret comes from dispatching a LinkTwoFAAction
 * through fullScreenActionProgress. The view is filled in from that callback only when the action
 * succeeds. The primary button opens the confirmation screen and closes this one.
 */
package casa.keys.vault.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import casa.keys.vault.R
import casa.keys.vault.redux.impl.action.LinkTwoFAAction
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.abbreviateStringWithCenterEllipses
import casa.keys.vault.util.appState
import casa.keys.vault.util.copyToClipboard
import casa.keys.vault.util.unknownErrorDialog
import casa.keys.vault.view.AppButton
import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_CODE_DEFAULT

class TwoFALinkStartActivity : ReduxHorizontalTransitionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_fa_link_start)
        setupActionBarArrowOnlyNoTitle()

        // This activity is finished right after launching the confirmation screen, so going back
        // from there skips this screen.
        findViewById<AppButton>(casa.keymaster.R.id.btn_primary).setOnClickListener {
            horizStartActivityForResult(
                intentFor<TwoFAConfirmationActivity>().putExtra("twofafrom", "twofalink"),
                REQUEST_CODE_DEFAULT
            )
            finish()
        }

        // The callback ignores any action that is not a LinkTwoFAAction, and does nothing while
        // the action is neither a success nor a failure.
        fullScreenActionProgress(LinkTwoFAAction()) { action ->
            if (action is LinkTwoFAAction)
                when {
                    action.isSuccess -> {
                        // A null code or secret falls back to an empty string, so the label shows
                        // blank text instead of throwing; only the shown text is shortened.
                        findViewById<TextView>(R.id.tv_code).text = abbreviateStringWithCenterEllipses(action.otpCode?.secret?:"")

                        findViewById<AppButton>(R.id.btn_copy).setOnClickListener {
                            // The copy button puts the full secret on the clipboard, not the
                            // shortened text shown on screen.
                            copyToClipboard(action.otpCode?.secret?:"", getString(R.string.casa_two_fa_code_pb_label))
                            Toast.makeText(this, R.string.copied_2fa_to_keyboard, Toast.LENGTH_SHORT)
                                .show()
                        }
                        findViewById<AppButton>(R.id.btn_auto_sync).setOnClickListener {
                            try {
                                // The email and secret go into a TOTP URI that any installed app
                                // handling that scheme can open; a missing email or secret leaves
                                // that part empty.
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(
                                            "otpauth://totp/Vault%20App:${appState?.user?.email
                                                ?: ""}?secret=${action.otpCode?.secret
                                                ?: ""}&issuer=Vault%20App"
                                        )
                                    )
                                )
                            } catch (e: ActivityNotFoundException) {
                                // With no app to handle the URI, startActivity throws
                                // ActivityNotFoundException, so the error is logged and a dialog
                                // is shown instead.
                                logger.error("No activity or app found to handle otp uri")
                                alertDialog(
                                    getString(R.string.two_fa_autosync_error_title),
                                    getString(R.string.two_fa_autosync_error_msg),
                                    R.string.ok, image = R.drawable.ic_error_thin_icon
                                )
                            }
                        }
                    }
                    action.isFailure -> unknownErrorDialog()
                }
        }
    }

    /**
     * Left empty because the views are filled in from the action callback, not from render.
     */
    override fun render() {
        // no-op
    }
}
