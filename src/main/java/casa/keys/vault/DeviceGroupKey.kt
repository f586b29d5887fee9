package casa.keys.vault

/**
 * Names of specific device groups.
 */
object DeviceGroupKey {
  /**
   * The string values are the group keys; they differ from the constant names only in first-letter
   * case.
   */
  const val EthBasic = "ethBasic"

  const val EthShield = "ethShield"
}
