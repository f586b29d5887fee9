/*
 * Converts data to and from UR strings for QR-code transfer. An incoming UR is fed in as a single
 * part and checked for decode success and registry type before use. An HD-key UR becomes a mainnet
 * base58 extended public key, and a bytes UR is read as signed health-check text. An outgoing PSBT
 * becomes a list of parts for QR display. A health-check message plus derivation path must encode
 * as exactly one part.
 */
package casa.keys.vault.toolbox

import casa.keys.vault.util.logger
import com.sparrowwallet.hummingbird.ResultType
import com.sparrowwallet.hummingbird.UR
import com.sparrowwallet.hummingbird.URDecoder
import com.sparrowwallet.hummingbird.UREncoder
import com.sparrowwallet.hummingbird.registry.CryptoHDKey
import com.sparrowwallet.hummingbird.registry.CryptoPSBT
import com.sparrowwallet.hummingbird.registry.RegistryType
import com.subgraph.orchid.encoders.Hex
import java.nio.charset.StandardCharsets
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.params.MainNetParams

object AirGapTransferUtils {
	private const val QR_CODE_SIDE_LENGTH = 11
	const val QR_CODE_DISPLAY_INTERVAL_MILLIS = 500L
	
	fun decodeXPubFromUr(urString: String): String {
		val decoder = URDecoder()
		// Only one part is supplied, so a multi-part UR leaves the result null and the method
		// throws.
		decoder.receivePart(urString)
		val decodedResult: URDecoder.Result = decoder.result
			?: throw IllegalArgumentException("UR string was not complete: $urString")
		decodedResult.let { result: URDecoder.Result ->
			if (result.type != ResultType.SUCCESS) {
				throw IllegalArgumentException("UR decode failure: ${result.error}->$urString")
			} else if (result.ur.registryType != RegistryType.CRYPTO_HDKEY) {
				throw IllegalArgumentException("UR type was not HDKEY, was ${result.ur.type}")
			} else {
				val cryptoHDKey = (result.ur.decodeFromRegistry() as CryptoHDKey)
				// Only the key and chain code are used. The key is built as a master public key
				// and always serialized with mainnet parameters.
				val masterPublicKey = HDKeyDerivation.createMasterPubKeyFromBytes(
					cryptoHDKey.key,
					cryptoHDKey.chainCode
				)
				return masterPublicKey.serializePubB58(MainNetParams.get())
			}
		}
	}
	
	/** Convert PSBT to UR strings for QR code creation.
	 * @param psbt PSBT serialized in hex string format */
	fun psbtToUrs(psbt: String): List<String> {
		val psbtBytes: ByteArray = Hex.decode(psbt)
		val psbtCrypto = CryptoPSBT(psbtBytes)
		val ur = psbtCrypto.toUR()
		val maxLengthBeforeMultiPart: Int = QR_CODE_SIDE_LENGTH * QR_CODE_SIDE_LENGTH
		val maxFragmentLength = 100
		val encoder = UREncoder(
			ur,
			maxLengthBeforeMultiPart,
			maxFragmentLength,
			0
		)
		val parts = mutableListOf<String>()
		// The do-while adds at least one part, then calls nextPart until the list holds seqLen
		// entries. A single-part UR therefore gives a one-element list.
		do {
			parts.add(encoder.nextPart())
		} while (parts.size < encoder.seqLen)
		return parts
	}
	
	fun msgToSignToUr(msgToSign: String, derivationPath: String): String {
		// The two inputs are joined by a newline. For example, "abc" and "m/84'" become the text
		// "abc\nm/84'".
		val healthCheckString =  (msgToSign + "\n" + derivationPath)
		val msgBytes: ByteArray = healthCheckString.toByteArray(StandardCharsets.UTF_8)
		val bytesUr: UR = UR.fromBytes(msgBytes)
		val maxLengthBeforeMultiPart: Int = 1000000
		val maxFragmentLength = 100
		val encoder = UREncoder(bytesUr, maxLengthBeforeMultiPart, maxFragmentLength, 0)
		// Throws unless the encoder produced a single-part UR, so callers always get exactly one
		// string.
		if (!encoder.isSinglePart) {
			throw IllegalStateException("should have been single part, len was ${encoder.seqLen}")
		}
		return encoder.nextPart()
	}
	
	@Throws(UR.InvalidCBORException::class)
	fun decodeSignedHealthCheck(urString: String): String {
		val decoder = URDecoder()
		decoder.receivePart(urString)
		val decodedResult: URDecoder.Result = decoder.result
			?: throw IllegalArgumentException("UR string was not complete: $urString")
		decodedResult.let { result: URDecoder.Result ->
			if (result.type != ResultType.SUCCESS) {
				throw IllegalArgumentException("UR decode failure: ${result.error}->$urString")
			} else if (result.ur.registryType != RegistryType.BYTES) {
				throw IllegalArgumentException("UR type was not BYTES type, was ${result.ur.type}")
			} else {
				// Hands off to the overload that takes an already-decoded result.
				return decodeSignedHealthCheck(result)
			}
		}
	}
	
	@Throws(UR.InvalidCBORException::class)
	fun decodeSignedHealthCheck(res: URDecoder.Result): String {
		val msgBytes2: ByteArray = res.ur.toBytes()
		val signedHealthCheckLines = String(msgBytes2, StandardCharsets.UTF_8).lines()
		signedHealthCheckLines.forEach {
			logger.debug("healthcheck line: $it")
		}
		// Returns the fifth line (index 4) of the UTF-8 text. Text with fewer than five lines
		// throws IndexOutOfBoundsException.
		return signedHealthCheckLines[4]
	}
}
