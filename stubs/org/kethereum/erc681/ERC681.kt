// Stand-in for org.kethereum.erc681 (kethereum, not served by any registry): an ERC-681 payment request and its URL.
package org.kethereum.erc681

import java.math.BigInteger

data class ERC681(
    var address: String? = null,
    var chainID: Long? = null,
    var value: BigInteger? = null
)

/** ethereum:<address>[@<chain id>][?value=<wei>], as ERC-681 writes a plain payment request. */
fun ERC681.generateURL(): String =
    "ethereum:" + (address ?: "") + (chainID?.let { "@$it" } ?: "") + (value?.let { "?value=$it" } ?: "")
