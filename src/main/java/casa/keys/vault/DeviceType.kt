package casa.keys.vault

/**
 * Device type identifiers.
 */
object DeviceType {
  /**
   * These are lowercase identifier strings; FoundationPassport's value is "passport", not its
   * constant name.
   */
  const val IPhone = "iphone"
  const val Android = "android"
  const val Ledger = "ledger"
  const val Trezor = "trezor"
  const val Coldcard = "coldcard"
  const val Keystone = "keystone"
  const val FoundationPassport = "passport"
}

/**
 * Devices that exchange keys and signatures with the app by animated QR codes.
 */
fun String?.isQRCodeDeviceType() = this == DeviceType.Keystone || this == DeviceType.FoundationPassport
