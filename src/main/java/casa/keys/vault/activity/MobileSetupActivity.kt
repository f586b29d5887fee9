/*
 * Runs the mobile key setup for one device group and then walks the user into backing that key up.
 * A fresh start shows a generating screen and dispatches a setup action; success pushes a success
 * screen, and continuing from it pushes the backup screen. Continuing from the backup screen opens
 * the authenticator prompt, whose result comes back through onActivityResult and pushes the
 * backing-up screen. onSyncerCreate then runs the backup off the main thread and either shows
 * success or opens the failure screen. keyCreated is saved across recreation so a restored
 * activity resumes at the backup step instead of dispatching the setup again.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import casa.keys.vault.Application
import casa.keys.vault.DataStore
import casa.keys.vault.R
import casa.keys.vault.data.BackupAuthenticator
import casa.keys.vault.data.BackupSyncer
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.SetupMobileKeyAction
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setDarkStatusBar
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.inject
import casa.keys.vault.util.openHelpScreen
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.jaeger.library.StatusBarUtil
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.intentFor
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_BACKUP_FAILED
import casa.keys.vault.REQUEST_BACKUP_PROMPT

class MobileSetupActivity : ReduxBaseActivity(), BackupAuthenticator.Display {

  @Inject
  lateinit var backupAuthenticator: BackupAuthenticator

  @Inject
  lateinit var deviceOnlyDataStore: DataStore

  /**
   * Read on first use from the extra set by intent(); the cast throws if the activity was started
   * without that extra.
   */
  val deviceGroupId: String by lazy { intent.extras?.get(KEY_DEVICE_GROUP_ID) as String }

  companion object {

    val logger: Logger = LoggerFactory.getLogger(MobileSetupActivity::class.java)

    private const val KEY_DEVICE_GROUP_ID = "device_group_id"

    fun intent(context: Context, deviceGroupId: String): Intent =
      context.intentFor<MobileSetupActivity>(KEY_DEVICE_GROUP_ID to deviceGroupId)
  }

  var keyCreated = false

  lateinit var router: Router

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    inject()

    setContentView(R.layout.activity_mobile_sig_setup)

    setTopBarColor(R.color.black)

    // Any null along the chain, or no group matching deviceGroupId, compares unequal to "Phone",
    // so isPayKey is then false.
    val isPayKey =
      Dispatcher.keysetComposite
        ?.deviceGroupStates()
        ?.firstOrNull { it.deviceGroup.id == deviceGroupId }
        ?.deviceGroup
        ?.label == "Phone"

    router = Conductor.attachRouter(this, findViewById(R.id.content_container), savedInstanceState)

    // A fresh start has no saved state, so it falls to the else branch and dispatches the setup.
    // Only a recreation after success skips straight to the backup screen.
    if (savedInstanceState?.getBoolean("key_created") == true) {
      router.setRoot(RouterTransaction.with(LetsBackupController()))
    } else {
      router.setRoot(RouterTransaction.with(GeneratingController()))

      dispatchAndObserve(SetupMobileKeyAction(deviceGroupId)) {
        // Any other action, or a failed one, shows the generic error dialog.
        if (it is SetupMobileKeyAction && it.isSuccess) {
          transitionToSuccess(isPayKey)
        } else {
          showUnknownError()
        }
      }
    }
  }

  fun setTopBarColor(color: Int) = setStatusBarColor(color)

  // BackupAuthenticator.Display interface methods

  override fun successfulAuth() {
    logger.debug("auth successful")
  }

  override fun authFailure(e: Exception) {
    horizStartActivityForResult(intentFor<BackupFailedActivity>(), REQUEST_BACKUP_FAILED)
  }

  override fun onSyncerCreate(backupSyncer: BackupSyncer) {

    // The backup runs on the IO dispatcher, and every screen change hops back to Main, where the
    // router and activity starts are used.
    coroutineScope.launch(Dispatchers.IO) {
      try {
        backupSyncer.backupKey(deviceGroupId)
      } catch (e: Exception) {
        coroutineScope.launch(Dispatchers.Main) {
          logger.error(e.safeMessage, e)
          horizStartActivityForResult(intentFor<BackupFailedActivity>(), REQUEST_BACKUP_FAILED)
        }
        // Ends the IO coroutine so the success display below never runs after a failed backup.
        return@launch
      }

      try {
        coroutineScope.launch(Dispatchers.Main) {
          // Found by the same simpleName tag used when it was pushed in onActivityResult. If it is
          // not on the router, nothing is shown.
          val controller: BackingUpController? =
            router.getControllerWithTag(BackingUpController::class.simpleName!!) as? BackingUpController

          controller?.displaySuccess()
        }
      } catch (e: Exception) {
        coroutineScope.launch(Dispatchers.Main) {
          logger.error(e.safeMessage, e)
          horizStartActivityForResult(intentFor<BackupFailedActivity>(), REQUEST_BACKUP_FAILED)
        }
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    logger.debug("onActivityResult: $requestCode, $resultCode")

    when (requestCode) {

      REQUEST_BACKUP_PROMPT -> {

        // The backing-up screen is pushed only when the authenticator accepts the prompt result;
        // the status bar is switched to purple first.
        if (backupAuthenticator.handlePromptReturn(requestCode, resultCode, data)) {
          setDarkStatusBar(this)
          StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.purple))
          router.pushController(
            RouterTransaction
              .with(BackingUpController())
              .tag(BackingUpController::class.simpleName)
              .pushChangeHandler(HorizontalChangeHandler())
              .popChangeHandler(HorizontalChangeHandler())
          )
        } else {
          logger.error("no handling prompt return")
        }
      }

      // Whatever result the failure screen returns, this activity ends.
      REQUEST_BACKUP_FAILED -> finish()

      else -> super.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun render() {}

  fun transitionToSuccess(isPayKey: Boolean) {
    (application as Application).trackMixPanelEvent("Mobile Key Set up")
    (application as Application).trackBranchEvent("device.mobileKeySetUp")

    // Set before the push so that onSaveInstanceState records that the key already exists.
    keyCreated = true

    router.pushController(
      RouterTransaction
        .with(SuccessController().apply { this.isPayKey = isPayKey })
        .pushChangeHandler(HorizontalChangeHandler())
        .popChangeHandler(HorizontalChangeHandler())
    )
  }

  fun showUnknownError() {
    alertDialog(
      R.string.error_generic_title,
      R.string.error_generic_msg,
      R.string.contact_casa_support,
      { openHelpScreen() },
      R.string.cancel_camelcase,
      {
        // Cancelling reports RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED)
        finish()
      }
    )
  }

  fun clickBackupContinue() {
    backupAuthenticator.prompt()
  }

  fun clickSuccessContinue() {
    // Records in the device-only store that the backup prompt was shown before moving on to it.
    deviceOnlyDataStore.save("backup_setup_prompted", true)

    router.pushController(
      RouterTransaction
        .with(LetsBackupController())
        .pushChangeHandler(HorizontalChangeHandler())
        .popChangeHandler(HorizontalChangeHandler())
    )
  }

  override fun onBackPressed() {
    // Checks the top of the backstack. An empty backstack gives null, which falls through to the
    // default back handling.
    when (router.backstack.lastOrNull()?.controller()) {

      // user should not be able to back out of these steps
      is LetsBackupController -> {}
      is BackingUpController -> {}

      is AreYouSureController -> router.popCurrentController()

      else -> super.onBackPressed()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // The key must match the one read in onCreate for the resume-at-backup path to work.
    outState.putBoolean("key_created", keyCreated)

    super.onSaveInstanceState(outState)
  }
}
