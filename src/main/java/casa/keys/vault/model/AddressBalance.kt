/*
 * Pairs one address with its balance, stored as an arbitrary-size BigInteger.
 */
package casa.keys.vault.model

import java.math.BigInteger

data class AddressBalance(val address: String, val balance: BigInteger)
