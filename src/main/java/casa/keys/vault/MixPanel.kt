/*
 * Fixed Mixpanel event and property names, kept as constants so that each name is spelled the same
 * way everywhere it is used.
 */
package casa.keys.vault

/**
 * Mixpanel event and property names.
 */
object MixPanel {
  const val USER_ID = "User ID"
  const val SIGN_UP = "Sign Up"
  const val PLAN_SILVER = "Chose Silver Plan"
  const val PLAN_GOLD = "Chose Gold Plan"
  const val PLAN_PLATINUM = "Chose Platinum Plan"
  const val PLAN_DIAMOND = "Chose Diamond Plan"
  const val TOUR_FINISHED = "Tour Finished"
  const val SCHEDULE_PREMIUM_PLAN_CALL = "Schedule Premium Plan Call"
  const val DELETE_ACCOUNT_STARTED = "Delete Account Started"
  const val DELETE_ACCOUNT_CONFIRMED = "Delete Account Confirmed"
  const val IAP_SUBSCRIPTION_CONFIRMED = "IAP Subscription Confirmed"
  /**
   * These three use dotted lower-case keys, unlike the title-case names around them. Each value
   * must stay exactly as written, since changing it changes the name that is recorded.
   */
  const val HIDE_ASSETS_DISABLED = "user.disabledHideAssets"
  const val HIDE_ASSETS_TEMP_DISABLED = "user.tempDisabledHideAssets"
  const val HIDE_ASSETS_ENABLED = "user.enabledHideAssets"
  const val MOBILE_KEY_SET_UP = "Mobile Key Set up"
  const val HARDWARE_KEY_SET_UP = "Hardware Key Set Up"
  const val RECOVERY_KEY_SET_UP = "Recovery Key Set up"
}
