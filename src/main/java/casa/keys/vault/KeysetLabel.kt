/*
 * Display labels for keyset kinds, ranked from least to most secure, with a map from four of the
 * labels to snake-case seed-phrase names.
 */
package casa.keys.vault

object KeysetLabel {
  const val KeyShieldLabel = "Key Shield"
  const val EthBasicLabel = "Eth Basic Multisig"
  const val KeyShieldEthereumLabel = "Eth Shield"
  const val BasicMultiSigLabel = "Basic Multisig"
  const val PhoneLabel = "Phone"

  val labelsBySecurityAscending = listOf(
    PhoneLabel,
    BasicMultiSigLabel,
    EthBasicLabel,
    KeyShieldLabel,
    KeyShieldEthereumLabel
  )

  /**
   * This is a separate reversed list built once from the ascending list, so reordering the
   * ascending list changes both.
   */
  val labelsBySecurityDescending =
    labelsBySecurityAscending.reversed()

  val labelToSeedPhraseMap = mapOf(
    KeyShieldLabel to "seed_phrase",
    KeyShieldEthereumLabel to "keyshield_ethereum_seed_phrase",
    BasicMultiSigLabel to "basic_multisig_seed_phrase",
    PhoneLabel to "mobile_wallet_seed_phrase"
  )
}
