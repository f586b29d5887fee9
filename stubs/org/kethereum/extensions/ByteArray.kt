// Stand-in for org.kethereum.extensions (kethereum, not served by any registry).
package org.kethereum.extensions

import java.math.BigInteger

/** The bytes read as an unsigned big-endian number. */
fun ByteArray.toBigInteger(): BigInteger = BigInteger(1, this)
