/*
 * Final step of the inheritance downgrade. Tapping the primary button runs work on an IO thread
 * behind a progress dialog. That work finds the key shield device group in the dispatcher's app
 * state and asks the repository to change its expected location types to the standard key shield
 * setup. It then dispatches KeysetGroupsUpdatedAction. On success it opens a success screen; any
 * exception is logged and handed to the common error handler on the main thread.
 */
package casa.keys.vault.activity

import android.os.Bundle
import casa.keys.vault.AppState
import casa.keys.vault.Repository
import casa.keys.vault.R
import casa.keys.vault.changeDeviceGroupExpectedLocationTypes
import casa.keys.vault.safeMessage
import casa.keys.vault.keyShield
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.withIOProgressDialog
import javax.inject.Inject

class InheritanceDowngradeThirdActivity : HorizontalTransitionActivity() {

  @Inject
  lateinit var appState: AppState

  @Inject
  lateinit var repository: Repository

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_inheritance_downgrade_three)
    setupForDarkBackgroundWizard()

    inject(this)

    onClick(casa.keymaster.R.id.btn_primary) {
      withIOProgressDialog {
        try {
          // If the dispatcher, its state, the device groups or the key shield group is missing,
          // the block returns without any request or screen change.
          val dispatcher = Dispatcher.instance ?: return@withIOProgressDialog
          // This local shadows the injected appState field, so the dispatcher's state is used
          // here.
          val appState = dispatcher.appState ?: return@withIOProgressDialog
          val deviceGroups = appState.deviceGroups ?: return@withIOProgressDialog
          val group = deviceGroups.keyShield() ?: return@withIOProgressDialog
          // Switch the key shield back to the standard setup, then refresh the keyset groups
          repository.changeDeviceGroupExpectedLocationTypes(group.id,
                                                            DeviceGroup.KeySetupType.StandardKeyShield)
          // Dispatched synchronously, so the state is updated before the success screen starts.
          Dispatcher.instance?.dispatchSync(KeysetGroupsUpdatedAction())

          // Screen changes go back to the main thread because this block runs on IO.
          main {
            horizStartActivity(
              SuccessTemplateActivity.intent(
                this@InheritanceDowngradeThirdActivity,
                getString(R.string.new_key_shield_create),
                getString(R.string.continue_titlecase)))
          }
        } catch (e: Exception) {
          logger.error(e.safeMessage, e)
          main {
            commonErrorHandler(e)
          }
        }
      }
    }
  }
}
