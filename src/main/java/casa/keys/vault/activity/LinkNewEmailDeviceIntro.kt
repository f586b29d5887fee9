/*
 * Shows the intro screen for linking a new device to one location of a device group, using intent
 * extras that are read lazily. Continue takes one of two paths. With both a signing user id and an
 * email, it makes sure that user holds the location, asks the server to send the link email,
 * refreshes device groups and closes with OK. Otherwise it opens LinkNewDeviceProgress for a
 * result and closes with OK when that returns RESULT_OK. The companion's intent helper writes the
 * same extra keys these properties read.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.deleteKeyManager
import casa.keys.vault.safeMessage
import casa.keys.vault.postAssignKeyManager
import casa.keys.vault.postSendLinkEmail
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateDeviceGroupsAction
import casa.keys.vault.redux.impl.composite.coinForDeviceGroupId
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.locationTypeToDrawableResource
import casa.keys.vault.model.locationTypeToName
import casa.keys.vault.safeLet
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.withIOProgressDialog
import org.jetbrains.anko.internals.AnkoInternals
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import javax.inject.Inject
import casa.keys.vault.REQUEST_CODE_LINK_NEW_DEVICE

class LinkNewEmailDeviceIntro : ReduxBaseActivity() {

  /**
   * These extras are read on first access, and a missing value fails the non-null String cast at
   * that moment rather than when the activity starts.
   */
  val deviceGroupId: String by lazy { intent.extras?.get("device_group_id") as String }
  val locationType: String by lazy { intent.extras?.get("location_type") as String }
  /**
   * The intent helper fills both from one Pair, so they are either both set or both null.
   */
  val signingUserEmail: String? by lazy { intent.extras?.get("signing_user_email") as String? }
  val signingUserId: String? by lazy { intent.extras?.get("signing_user_id") as String? }
  val deviceType: String by lazy { intent.extras?.get("device_type") as String }

  @Inject
  lateinit var appState: AppState
  @Inject
  lateinit var repository: Repository

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // This must run before anything touches the injected appState or repository fields.
    inject()

    setContentView(R.layout.activity_link_new_device_intro)
    setupForDarkBackgroundWizard()

    val deviceGroup = Dispatcher.instance?.appState?.deviceGroupForId(deviceGroupId)
    val coin = Dispatcher.instance?.appState?.coinForDeviceGroupId(deviceGroupId)

    findViewById<TextView>(R.id.title).setText(
        getString(
            R.string.link_new_device_title_template,
            locationTypeToName(locationType).let { getString(it) },
            coin?.shortCode)
    )
    // When the group can't be found, an empty label is passed to the drawable lookup.
    findViewById<ImageView>(R.id.iv_key_icon).setImageDrawable(
        getDrawable(locationTypeToDrawableResource(locationType, deviceGroup?.label ?: ""))
    )
    findViewById<View>(casa.keymaster.R.id.btn_continue).setOnClickListener {
      // A null result from safeLet sends control to the progress screen, which is the path taken
      // when no signer was given.
      safeLet(signingUserEmail, signingUserId, { email, id -> sendEmailToSigningUser(id, email) })
          ?: run { horizStartActivityForResult(LinkNewDeviceProgress.intent(this, deviceGroupId, locationType, deviceType), REQUEST_CODE_LINK_NEW_DEVICE) }
    }

    // With a signer email the body is parsed as HTML from the signer template; without one it is
    // the plain template text.
    val text = signingUserEmail?.let { email ->
      Html.fromHtml(
          getString(
              R.string.link_device_text_body_with_signer_template,
              locationTypeToName(locationType).let { getString(it) },
              email))
    } ?: getString(R.string.link_device_text_body_template, locationTypeToName(locationType).let { getString(it) })
    findViewById<TextView>(casa.keymaster.R.id.tv_body_text).setText(text)

    findViewById<TextView>(R.id.how_does_this_work).setOnClickListener {
      startActivity(SimpleInfoActivity.intent(this, R.layout.activity_key_export_info))
    }
  }

  private fun sendEmailToSigningUser(userId: String, email: String) {
    withIOProgressDialog(R.string.sending_ellipse) {
      try {
        // The `== false` test skips reassignment both when the user already holds this location
        // and when permissions is null because the dispatcher or group is missing.
        val permissions = Dispatcher.instance?.appState?.deviceGroupForId(deviceGroupId)?.deviceGroupPermissions
        // Reassign the location to the signing user when it isn't already theirs
        if (permissions?.any { it.locationType == locationType && it.signingUserId == userId } == false) {
          // The SignAndCreate role carries over if the user holds it on any location of the group,
          // not just this one.
          val canCreate = permissions.any {
            it.roleType == DeviceGroup.Permission.Role.SignAndCreate && it.signingUserId == userId
          }
          // Other users' permissions on this location are deleted first, so the signing user is
          // left as its only holder.
          val existing = permissions.filter { it.locationType == locationType && it.signingUserId != userId }
          existing.forEach {
            repository.deleteKeyManager(it.id)
          }
          repository.postAssignKeyManager(deviceGroupId, userId, locationType, canCreate)
        }
        // The link email is sent whether or not a reassignment happened.
        repository.postSendLinkEmail(deviceGroupId, locationType, deviceType)
        // The synchronous refresh finishes before the dialog shows, so the store reflects any
        // reassignment when the screen closes.
        Dispatcher.instance?.dispatchSync(UpdateDeviceGroupsAction())
        // This block runs under the IO progress dialog, so UI work is posted back through main.
        main {
          alertDialog(
              title = getString(R.string.request_sent),
              message = getString(R.string.email_sent_to_signing_user, email),
              positiveButtonText = android.R.string.ok,
              onPositiveClick = { finishWithOK() })
        }
      } catch (e: Exception) {
        logger.error(e.safeMessage, e)
        main { commonErrorHandler(e) }
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Any other result goes to the superclass, and this screen stays open.
    if (requestCode == REQUEST_CODE_LINK_NEW_DEVICE && resultCode == Activity.RESULT_OK) {
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
      finishWithOK()
    } else super.onActivityResult(requestCode, resultCode, data)
  }

  override fun finish() {
    super.finish()
    // Setting the transition here gives every close through finish() the same backward slide.
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
  }

  /**
   * Nothing is redrawn on store updates; the screen is built once in onCreate.
   */
  override fun render() {
  }

  companion object {

    val logger: Logger = LoggerFactory.getLogger(LinkNewEmailDeviceIntro::class.java)

    /**
     * signingUserIdAndEmail is ordered (id, email): first goes to signing_user_id and second to
     * signing_user_email.
     */
    fun intent(
        context: Context,
        deviceGroupId: String,
        locationType: String,
        deviceType: String,
        signingUserIdAndEmail: Pair<String, String>? = null
    ): Intent = AnkoInternals.createIntent(context, LinkNewEmailDeviceIntro::class.java, arrayOf(
        "device_group_id" to deviceGroupId,
        "location_type" to locationType,
        "device_type" to deviceType,
        "signing_user_email" to signingUserIdAndEmail?.second,
        "signing_user_id" to signingUserIdAndEmail?.first))
  }
}
