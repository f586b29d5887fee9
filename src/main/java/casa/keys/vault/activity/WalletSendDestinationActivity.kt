/*
 * Lets the user pick where to send a fixed amount of a coin: a saved destination from the list, a
 * pasted address, or a scanned QR code. The launcher passes the amount, source wallet data and
 * token as intent extras, which are read lazily. onCreate injects dependencies and builds the
 * logic object, and render lays out the destinations the redux store offers for this wallet group.
 * Every path that yields an address ends in transitionToTxCreate, which forwards the extras to the
 * confirmation screen.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.data.Coin
import casa.keys.vault.logic.WalletSendDestinationLogic
import casa.keys.vault.model.keysetLabelToTitleRes
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.toolbox.UserInputParser
import casa.keys.vault.ui.deviceGroupLabelToGenericIcon
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.appState
import casa.keys.vault.util.transactionComposite
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.openHelpScreen
import casa.keys.vault.view.DebouncedOnClickListener
import com.google.android.material.snackbar.Snackbar
import java.math.BigInteger
import java.text.MessageFormat
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.internals.AnkoInternals
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_CODE_CAPTURE_QR
import casa.keys.vault.REQUEST_CODE_PASTE_ADDRESS

class WalletSendDestinationActivity : ReduxHorizontalTransitionActivity(),
											 WalletSendDestinationLogic.Display {

	companion object {

		val logger: Logger = LoggerFactory.getLogger(WalletSendDestinationActivity::class.java)

		/**
		 * The extra keys here must match the ones the lazy properties read back. The address list
		 * travels as an array and is turned back into a List in fromAddresses.
		 */
		fun intent(
				context: Context,
				coinShortCode: String,
				amount: BigInteger,
				deviceGroupId: String,
				walletGroupId: String,
				walletAccountId: String,
				selectedAddresses: List<String>?,
				idempotencyToken: String,
				memo: String? = null
				  ): Intent {

			return AnkoInternals.createIntent(
					context,
					WalletSendDestinationActivity::class.java,
					arrayOf(
							"coin_type" to coinShortCode,
							"amount" to amount,
							"wallet_group_id" to walletGroupId,
							"device_group_id" to deviceGroupId,
							"wallet_account_id" to walletAccountId,
							"selected_addresses" to selectedAddresses?.toTypedArray(),
							"idempotency_token" to idempotencyToken,
							"memo" to memo
						   )
						 )
		}

	}

	@Inject
	lateinit var factory: WalletSendDestinationLogic.Factory

	@Inject
	lateinit var repository: Repository

	@Inject
	lateinit var appState: AppState

	lateinit var logic: WalletSendDestinationLogic

	/**
	 * If the extra is absent, the null result fails the cast to a non-null type on first access.
	 * memo and fromAddresses are read as nullable, so only they tolerate a missing value.
	 */
	val amount by lazy { intent.extras?.get("amount") as BigInteger }

	val coinShortCode by lazy { intent.extras?.get("coin_type") as String }

	val walletGroupId by lazy { intent.extras?.get("wallet_group_id") as String }

	val deviceGroupId by lazy { intent.extras?.get("device_group_id") as String }

	val walletAccountId by lazy { intent.extras?.get("wallet_account_id") as String }

	val memo by lazy { intent.extras?.get("memo") as String? }

	val fromAddresses by lazy {
		(intent.extras?.get("selected_addresses") as Array<String>?)?.toList()
	}

	val idempotencyToken by lazy { intent.extras?.get("idempotency_token") as String }

	val optionsListContainer by lazy { findViewById<ViewGroup>(R.id.options_list) }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Must run before the factory, repository and appState fields are used below, since they
		// are lateinit.
		inject()

		setContentView(R.layout.activity_wallet_send_destination)
		setupActionBarArrowOnly(this, R.color.dark_indigo)

		// The !! throws if fromShortCode returns null for the passed code.
		val coin = Coin.fromShortCode(coinShortCode)!!
		logic = factory.get(
				display = this,
				appState = appState,
				repository = repository,
				deviceGroupId = deviceGroupId,
				coin = coin,
				mainCoroutineContext = Dispatchers.Main
						   )

		findViewById<TextView>(R.id.tv_toolbar_title).run {
			textColorResource = R.color.dark_indigo
			// coinType() reads the same "coin_type" extra as coinShortCode, but throws
			// IllegalArgumentException when it is missing.
			text = "Send " + CurrencyFormatter.formatSatoshis(amount, coinType())
		}
		findViewById<View>(R.id.btn_paste).setOnClickListener(this::pasteAddress)
		onClick(R.id.btn_qr_code) {
			horizStartActivityForResult(Intent(this, QrCaptureActivity::class.java), REQUEST_CODE_CAPTURE_QR)
		}
	}

	override fun onResume() {
		super.onResume()

		idempotencyCheck()
	}

	/**
	 * If the composite or its list is null, nothing is redrawn and the previous views stay on
	 * screen.
	 */
	override fun render() {
		Dispatcher.transactionComposite?.availableInternalDestinations(
				walletGroupId
																		   )?.run {
			render(this)
		}
	}

	/**
	 * Clears and rebuilds the grid on each call, and stops after clearing when the store has no
	 * user.
	 */
	private fun render(destinationModels: List<TransactionComposite.InternalDestinationDisplayModel>) {

		optionsListContainer.removeAllViews()
		val user = Dispatcher.instance?.appState?.user ?: return

		var i = 0

		var holderForRows = optionsListContainer.inflateChild(R.layout.item_horiz_container)
				as ViewGroup

		for (destination in destinationModels) {
			// The plain card is used only when this destination has no collection and no other
			// destination in the same wallet group has one. Otherwise every card of that group
			// uses the collection layout.
			val item = holderForRows.inflateChild (
					if (
							destination.walletAccountCollection == null &&
							null == destinationModels.find {
								val walletAccountCollection = it.walletAccountCollection
								null != walletAccountCollection &&
								it.walletGroup.id == destination.walletGroup.id
							}
					) R.layout.item_send_destination_option
					else R.layout.item_send_destination_option_wallet_account_collection,
					)
			item.findViewById<ImageView>(R.id.iv_keyset_icon).apply {
				setImageResource(
						deviceGroupLabelToGenericIcon(destination.deviceGroup.label)
						)

			}
			item.findViewById<TextView>(R.id.tv_keyset_name).apply {
				textResource = keysetLabelToTitleRes(
						keysetLabel = destination.deviceGroup.label,
						keysetDisplayLabel = destination.deviceGroup.displayLabel
						)
			}
			(item.findViewById<View>(R.id.tv_wallet_account_collection_label) as? TextView)?.apply {
				text = destination.walletAccountCollection?.label ?: getString(R.string.primary_titlecase)
			}
			// The click handler reads the model back from the tag instead of capturing the loop
			// variable.
			item.tag = destination
			// Taps within 2000 ms of an accepted tap are ignored, so selection is not sent twice.
			// The progress dialog opened here is dismissed in transitionToTxCreate or
			// showAddressVerificationError.
			item.setOnClickListener(object : DebouncedOnClickListener(2000L) {
				override fun onDebouncedClick(v: View) {
					dialog = showProgress(this@WalletSendDestinationActivity, getString(R.string.confirming))
					logic.onWalletGroupSelected(v.tag as TransactionComposite.InternalDestinationDisplayModel)
				}
			})

			// Options are laid out two per row; a lone last option gets an invisible placeholder beside it
			if ( i == destinationModels.size - 1  && ((i-1) % 2) == 1) {
				// Kotlin's remainder keeps the sign, so at i = 0, (i-1)%2 is -1 and only a spacer
				// follows. With three options: i=0 adds a spacer, i=1 opens a new row, and i=2 is
				// last with 1%2 == 1, so it gets a spacer and a hidden card.
				holderForRows.inflateChild(R.layout.item_15dp_space)
				holderForRows.inflateChild(R.layout.item_send_destination_option_wallet_account_collection)
					.apply { visibility = View.INVISIBLE }
			}
			else if ( (i - 1) % 2 == 0 ) {
				// Reached after each second card (i = 1, 3, ...), so the next card starts a new
				// row.
				holderForRows = optionsListContainer.inflateChild(R.layout.item_horiz_container)
					as ViewGroup
			}
			else {
				holderForRows.inflateChild(R.layout.item_15dp_space)
			}
			i++
		}
	}

	override fun displayDestination(displayDestinationModels: List<WalletSendDestinationLogic.DisplayDestinationModel>) {
	}

	override fun transitionToTxCreate(address: String) {
		// Dismisses the selection progress dialog if one is showing. Addresses from paste or QR
		// arrive with no dialog.
		dialog?.dismiss()
		logger.debug("send address: $address")
		horizStartActivity(
				WalletSendConfirmationActivity.intent(
						context = this,
						coinShortCode = coinShortCode,
						amount = amount,
						address = address,
						deviceGroupId = deviceGroupId,
						walletGroupId = walletGroupId,
						walletAccountId = walletAccountId,
						selectedAddresses = fromAddresses,
						idempotencyToken = idempotencyToken,
						memo = memo
													 )
						  )
	}

	override fun showAddressVerificationError() {
		dialog?.dismiss()
		// The snackbar stays until dismissed and offers a help action.
		Snackbar.make(findViewById<View>(android.R.id.content), R.string.address_validation_failure, Snackbar.LENGTH_INDEFINITE)
			.setAction(R.string.help_titlecase, { openHelpScreen() })
			.show()
	}

	private fun pasteAddress(view: View) {
		// The result comes back through onActivityResult under REQUEST_CODE_PASTE_ADDRESS.
		startActivityForResult(WalletSendPasteAddress.intent(this, coinShortCode), REQUEST_CODE_PASTE_ADDRESS)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == REQUEST_CODE_PASTE_ADDRESS && resultCode == Activity.RESULT_OK) {
			// A pasted address goes straight to the confirmation screen, with no coin check here.
			data?.getStringExtra("address")
				?.let { transitionToTxCreate(it) }
		}
		else if (requestCode == REQUEST_CODE_CAPTURE_QR && resultCode == Activity.RESULT_OK) {
			data?.extras?.getString("SCAN_RESULT")?.also { str ->
				logger.debug("scanned str: $str")
				// apply returns its receiver whatever the if/else does, so the run branch runs
				// only when parse returns null. A parsed address for another coin shows the toast
				// instead.
				UserInputParser.parse(str)?.apply {
					if (coin.shortCode == coinShortCode)
						transitionToTxCreate(this.address)
					else
						Toast.makeText(
								this@WalletSendDestinationActivity,
								MessageFormat.format(
										getString(R.string.could_not_use_found_string),
										this.address
													),
								Toast.LENGTH_LONG
									  ).show()
				} ?: run {
					logger.error("could not use: $str")
					Toast.makeText(
							this,
							MessageFormat.format(getString(R.string.could_not_use_found_string), str),
							Toast.LENGTH_LONG
								  ).show()
				}
			}
		}
		else {
			// Any other request code, or a result that is not OK, is passed to the superclass.
			super.onActivityResult(requestCode, resultCode, data)
		}
	}

	/**
	 * Used only for formatting the title amount in onCreate.
	 */
	private fun coinType(): String =
			intent?.getStringExtra("coin_type") ?: throw IllegalArgumentException("cointype not specified")
}
