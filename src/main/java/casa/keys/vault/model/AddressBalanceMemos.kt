/*
 * Holds an address, its BigInteger balance, and a nullable list of memos.
 */
package casa.keys.vault.model

import java.math.BigInteger

data class AddressBalanceMemos(val address: String, val balance: BigInteger, val memos: List<String>?)
