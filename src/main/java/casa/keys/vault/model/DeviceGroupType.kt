/*
 * Lists single-key, two-of-three and three-of-five groups for BTC and ETH, plus UNKNOWN.
 */
package casa.keys.vault.model

enum class DeviceGroupType {
    SINGLE_KEY,
    BTC_TWO_OF_THREE,
    BTC_THREE_OF_FIVE,
    ETH_TWO_OF_THREE,
    ETH_THREE_OF_FIVE,
    UNKNOWN
}
