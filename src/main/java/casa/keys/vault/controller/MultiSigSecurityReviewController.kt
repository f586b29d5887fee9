package casa.keys.vault.controller

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.drawable.CircleInitialDrawable
import casa.keys.vault.redux.impl.composite.KeysetAction

/**
 * Statuses not listed, including KeyMissing, get the accent color.
 */
@get:ColorRes
val DeviceGroupStatus.keysetStatusTextColorRes: Int
  get() {
    return when {
      this is DeviceGroupStatus.UnRestricted.OK || this is DeviceGroupStatus.UnRestricted.TransferRequired || this is DeviceGroupStatus.UnRestricted.Hideable -> R.color.text_black
      this is DeviceGroupStatus.UnRestricted.Empty || this is DeviceGroupStatus.UnRestricted.Incomplete || this is DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> R.color.text_grey
      else -> R.color.colorAccent
    }
  }

/**
 * Empty, Incomplete, KeyMissing and any unlisted status all share the setup-incomplete text.
 */
@get:StringRes
val DeviceGroupStatus.keysetStatusTextRes: Int
  get() {
    return when {
      this is DeviceGroupStatus.UnRestricted.OK || this is DeviceGroupStatus.UnRestricted.TransferRequired || this is DeviceGroupStatus.UnRestricted.Hideable -> R.string.verified_secure
      this is DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> R.string.expired_membership
      else -> R.string.setup_incomplete
    }
  }


/**
 * Any status not matched above, including OK, gets the green icon.
 */
@get:DrawableRes
val DeviceGroupStatus.keysetStatusIconRes: Int
  get() {
    return when {
      this is DeviceGroupStatus.UnRestricted.KeyMissing || this is DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> R.drawable.ic_circle_pink
      this is DeviceGroupStatus.UnRestricted.Incomplete || this is DeviceGroupStatus.UnRestricted.Empty -> R.drawable.grey_circle_hollow
      else -> R.drawable.ic_circle_green
    }
  }

// Location type codes: "a" mobile, "b" home, "c" office, "d" safe, "e" recovery, "g" sixth key.
fun DeviceGroupStatus.Key.icon(
  resources: Resources
): Drawable {
  val signingUserInitial = this.deviceGroupPermission?.signingUser?.displayInitial
  return when {
    // Location "g" always gets a location icon, even when a signing user initial exists.
    signingUserInitial != null && locationType != "g" -> {
      CircleInitialDrawable(
        resources = resources,
        initialString = signingUserInitial
      ).apply {
        val color = when (status) {
          DeviceGroupStatus.Key.Status.Ok -> R.color.purple
          DeviceGroupStatus.Key.Status.SetupIncomplete -> R.color.green_status
          else -> R.color.colorAccent
        }

        // SRC_ATOP tints the whole drawable with the status color, e.g. Ok becomes purple.
        colorFilter = PorterDuffColorFilter(resources.getColor(color), PorterDuff.Mode.SRC_ATOP)
        drawableMinHeight = resources.getDimensionPixelOffset(R.dimen.security_review_min_height)
      }
    }
      else -> {
          resources.getDrawable(
            when (status) {
              DeviceGroupStatus.Key.Status.Ok -> {
                when (locationType) {
                  "a" -> R.drawable.ic_phone_mobile_purple
                  "b" -> R.drawable.ic_home_purple
                  "c" -> R.drawable.ic_office_purple
                  "d" -> R.drawable.ic_safe_purple
                  "e" -> R.drawable.ic_casa_logo
                  else -> R.drawable.ic_hw_device_purple
                }
              }
              // This branch has no "e" case, so a recovery key that is not supported shows the
              // hardware device icon.
              DeviceGroupStatus.Key.Status.NotSupported ->{
                when (locationType) {
                  "a" -> R.drawable.ic_phone_mobile_light_grey
                  "b" -> R.drawable.ic_home_light_grey
                  "c" -> R.drawable.ic_office_light_grey
                  "d" -> R.drawable.ic_safe_light_grey
                  else -> R.drawable.ic_hw_device_light_grey
                }
              }
              else ->{
                when (locationType) {
                  "a" -> R.drawable.ic_phone_mobile_grey
                  "b" -> R.drawable.ic_home_grey
                  "c" -> R.drawable.ic_office_grey
                  "d" -> R.drawable.ic_safe_grey
                  "e" -> R.drawable.ic_casa_logo_grey
                  else -> R.drawable.ic_hw_device_grey
                }
              }
            }
          )
        }

    }
}


/**
 * A signing user's display name takes precedence over the location label, whatever the key's
 * status.
 */
fun DeviceGroupStatus.Key.displayLabel(resources: Resources): String {

  deviceGroupPermission?.signingUser?.displayName
    ?.let {
      return resources.getString(R.string.key_template, "${it}")
    }

  val locationString = resources.getString(
    when (locationType) {
      "a" -> R.string.mobile_key
      "b" -> R.string.home_key_titlecase
      "c" -> R.string.office_key_titlecase
      "d" -> R.string.safe_key_titlecase
      "e" -> R.string.recovery_key_titlecase
      "g" -> R.string.sixth_key_titlecase
      else -> R.string.hardware_key_titlecase
    }
  )

  return resources.getString(
    when (status) {
      // Ok and Expired keys use the noop template; every other status uses the setup template.
      DeviceGroupStatus.Key.Status.Ok, DeviceGroupStatus.Key.Status.Expired -> R.string.noop_template
      else -> R.string.setup_template
    },
    locationString
  )
}

@get:ColorRes
val DeviceGroupStatus.Key.labelTextColorResource: Int
  get() =
        when {
          status == DeviceGroupStatus.Key.Status.NotSupported -> R.color.text_light_grey
          status == DeviceGroupStatus.Key.Status.Optional -> R.color.text_grey
          else -> R.color.text_black
        }

val DeviceGroupStatus.Key.sublabelVisibility: Int
  get() =
    when {
      // Mobile keys ("a") never show a sublabel. Among the listed statuses, only Expired and
      // NotSupported on non-mobile keys keep it visible.
      status == DeviceGroupStatus.Key.Status.Optional ||
              status == DeviceGroupStatus.Key.Status.SetupIncomplete ||
              status == DeviceGroupStatus.Key.Status.Ok ||
              locationType == "a" ->
        View.GONE
      else -> View.VISIBLE
    }

@get:StringRes
val DeviceGroupStatus.Key.sublabelRes: Int
  get() =
  when {
    // Only Expired has sublabel text; all other statuses get the empty string resource.
    status == DeviceGroupStatus.Key.Status.Expired -> R.string.expired_membership
    else -> R.string.empty_string
  }

@get:StringRes
val KeysetAction.textResource: Int
  get() {
    // The when has no else branch, so adding a KeysetAction value fails compilation until it is
    // mapped here.
    return when(this) {
      KeysetAction.SetupInheritance -> R.string.setup_inheritance
      KeysetAction.SwitchKeySetup -> R.string.switch_key_setup
      KeysetAction.AddTeamMembers -> R.string.add_key_manager
      KeysetAction.ModifyTeamMembers -> R.string.edit_key_manager
      KeysetAction.SwitchToSixKey -> R.string.switch_to_six_key_setup
      KeysetAction.SwitchToFiveKey -> R.string.switch_to_five_key_setup
    }
  }
