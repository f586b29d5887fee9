// Stand-in for org.kethereum.erc55 (kethereum, not served by any registry): the ERC-55 checksum check, keccak from web3j.
package org.kethereum.erc55

import org.kethereum.model.Address
import org.web3j.crypto.Keys

/** True for an all-lower or all-upper case address (no checksum), else the mixed case must be its ERC-55 checksum. */
fun Address.hasValidERC55ChecksumOrNoChecksum(): Boolean =
    cleanHex == cleanHex.lowercase() || cleanHex == cleanHex.uppercase() ||
            Keys.toChecksumAddress(cleanHex) == "0x$cleanHex"
