// Stand-in for org.kethereum.model.Address (kethereum, not served by any registry).
package org.kethereum.model

data class Address(val hex: String) {
    val cleanHex: String get() = hex.removePrefix("0x")
}
