package casa.keys.vault

/**
 * The constant names are used in code, while the string values are the event identifiers
 * themselves. Renaming a constant is harmless, but changing a value changes the event.
 */
object Branch {
    // User states
    const val SIGN_UP = "user.created"

    // In app actions
    const val SCHEDULE_PREMIUM_PLAN_CALL = "user.premiumPlanCallSchedule"
    const val TOUR_FINISHED = "user.tourFinished"

    // Device actions
    const val RECOVERY_KEY_SET_UP = "device.recoveryKeySetUp"
    const val HARDWARE_KEY_SET_UP = "device.hardwareKeySetUp"
    const val MOBILE_KEY_SET_UP = "device.mobileKeySetUp"

    // In-app purchases
    const val PLAN_GOLD = "user.goldPlanSelected"
    const val PLAN_SILVER = "user.silverPlanSelected"
    const val PLAN_PLATINUM = "user.platinumPlanSelected"
    const val PLAN_DIAMOND = "user.diamondPlanSelected"

    // Subscription confirmed through an in-app purchase
    const val IAP_SUBSCRIPTION_CONFIRMED = "subscription.iapConfirmed"
}
