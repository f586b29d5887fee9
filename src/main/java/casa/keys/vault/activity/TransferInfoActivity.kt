/*
 * Explains how funds are moved out of a device group and offers two paths. The primary button
 * starts wallet selection for a transfer, and this screen closes when that flow returns. The
 * secondary button warns about a manual recovery, then dispatches a
 * `DeleteRecoveryTransactionsAction` for the group's coin under a progress dialog. The `Observer`
 * it attaches finishes the screen and, once the action is done, removes itself and dismisses the
 * dialog. The group comes from the `device_group_id` extra and is looked up in the dispatcher's
 * app state.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.model.keysetLabelAndTierToTitleResGeneric
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.DeleteRecoveryTransactionsAction
import casa.keys.vault.redux.impl.composite.coinForDeviceGroupId
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.safeLet
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.ui.stripUnderlines
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import java.util.Observer
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.jetbrains.anko.internals.AnkoInternals
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_CODE_DEFAULT

class TransferInfoActivity : ReduxHorizontalTransitionActivity() {

    @Inject
    lateinit var repository: Repository

    /**
     * Required extra; a missing value makes the cast to `String` throw on first access.
     */
    val deviceGroupId: String by lazy {
        intent.extras?.get("device_group_id") as String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setContentView(R.layout.activity_transfer_funds_info)

        setupForDarkBackgroundWizard()

        val deviceGroup = Dispatcher.instance?.appState?.deviceGroupFromId(deviceGroupId)
        val user = Dispatcher.instance?.appState?.user

        // `safeLet` runs only when both the group and the user are present, and the user value is
        // otherwise unused. The title comes from the group's label alone.
        val keysetName = safeLet(deviceGroup, user) { dg, _ ->
            getString(keysetLabelAndTierToTitleResGeneric(dg.label))
        }

        val msg = findViewById<TextView>(casa.keymaster.R.id.tv_msg)
        // The keyset name is substituted into the template before the result is parsed as HTML.
        msg.text = Html.fromHtml(
                getText(R.string.lets_transfer_explanation)
                        .toString()
                        .format(keysetName))

        val note = findViewById<TextView>(R.id.tv_note)
        note.text = Html.fromHtml(getText(R.string.separate_addresses_info_msg).toString())
        // Makes links in the note clickable. `stripUnderlines` recolours them, and its handler
        // opens the multiple-addresses info screen.
        note.movementMethod = LinkMovementMethod.getInstance()
        stripUnderlines(note, R.color.purple, {
            horizStartActivity(AnkoInternals.createIntent(this, TransferMultipleAddressesInfoActivity::class.java,
                    emptyArray<Pair<String, Any?>>()))
        })

        // Started under `REQUEST_CODE_DEFAULT`, so whatever the wallet selection returns closes
        // this screen through `onActivityResult`.
        onClick(casa.keymaster.R.id.btn_primary) {
            horizStartActivityForResult(
                    TransferWalletSelectionActivity.intent(this, deviceGroupId),
                    REQUEST_CODE_DEFAULT)
        }

        onClick(R.id.btn_secondary) {
            // Continuing deletes recovery transactions for this group. The coin comes from app
            // state, falling back to `Bitcoin` when it cannot be resolved.
            alertDialog(title = R.string.advanced_feature,
                    message = R.string.manual_recovery_msg,
                    positiveButtonText = R.string.i_understand_continue,
                    onPositiveClick = {

                        val deleteState = Dispatcher.instance?.appState

                        val coin = deleteState?.coinForDeviceGroupId(deviceGroupId) ?: Bitcoin

                        val action = DeleteRecoveryTransactionsAction(deviceGroupId, coin)

                        val dialog = showProgress(this, getString(R.string.updating_ellipse))

                        val minimumAnimationTime = 0L

                        val observer = Ref.ObjectRef<Observer>()
                        observer.element = Observer { _, _ ->

                            finish()

                            // Cleanup runs on the main thread only once the action is done. With
                            // `minimumAnimationTime` at 0, the delay is skipped.
                            if (action.isDone) {
                                main {
                                    if (minimumAnimationTime > 0) {
                                        delay(minimumAnimationTime)
                                    }
                                    action.deleteObserver(observer.element)
                                    dialog.dismiss()
                                }
                            }
                        }

                        action.addObserver(observer.element)

                        dispatcher.dispatchHighPriority(action)
                    },
                    negativeButtonText = R.string.go_back,
                    onNegativeClick = {},
                    image = R.drawable.ic_error_thin_icon)
        }
    }

    override fun render() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result code under this request finishes the screen.
        if (requestCode == REQUEST_CODE_DEFAULT) {
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(TransferInfoActivity::class.java)

        /**
         * The extra key must match the one `deviceGroupId` reads.
         */
        fun intent(context: Context, deviceGroupId: String): Intent =
                AnkoInternals.createIntent(context, TransferInfoActivity::class.java,
                        arrayOf("device_group_id" to deviceGroupId))
    }
}
