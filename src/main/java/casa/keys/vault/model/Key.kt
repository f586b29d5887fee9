/*
 * Holds one wallet key record with its derivation path parts and extended public key, and adds
 * getters that format path segments for display.
 */
package casa.keys.vault.model

data class Key(
    val createdAt: String,
    val deviceId: String? = null,
    val id: String,
    val keyPathAccount: Int = 0,
    val keyPathCoinType: Int = 0,
    val keyPathPurpose: Int = 0,
    val locationType: String,
    val updatedAt: String,
    val walletAccountId: String,
    val xpub: String,
    val ypub: String? = null,
    val device: DeviceGroup.Device? = null,
    val masterFingerprint: String? = null,
    val walletAccountCollectionLabel: String? = null,
    val keyPathPurposeIsHardened:Boolean =false,
    val coinType:String = ""
){
    /**
     * Appends an apostrophe when the purpose is hardened, so purpose 48 shows as 48' and otherwise
     * as 48.
     */
    val keyPathPurposeDisplay:String
        get() = if(keyPathPurposeIsHardened){
            "$keyPathPurpose'"
        }else {
            "$keyPathPurpose"
        }


    /**
     * Shows the coin type as a plain number with no hardened mark.
     */
    val keyPathCoinTypeDisplay:String
        get() {
            return keyPathCoinType.toString()
        }
}
