// Stand-in for org.kethereum.erc55 (kethereum, not served by any registry): the ERC-55 checksum check, keccak from web3j.
package org.kethereum.erc55

import org.kethereum.model.Address
import org.web3j.crypto.Keys

/**
 * True for 40 hex digits that are all lower or all upper case (no checksum), or whose mixed case is their ERC-55
 * checksum.
 */
fun Address.hasValidERC55ChecksumOrNoChecksum(): Boolean =
    cleanHex.matches(Regex("[0-9a-fA-F]{40}")) && (cleanHex == cleanHex.lowercase() ||
            cleanHex == cleanHex.uppercase() || Keys.toChecksumAddress(cleanHex) == "0x$cleanHex")
