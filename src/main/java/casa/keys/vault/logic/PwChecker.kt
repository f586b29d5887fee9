package casa.keys.vault.logic

import casa.keys.vault.safeMessage
import casa.keys.vault.LoggerCompanion
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.gosimple.nbvcxz.Nbvcxz
import me.gosimple.nbvcxz.resources.ConfigurationBuilder
import kotlin.text.Regex

class PwChecker {
    val nbvcxz = Nbvcxz(ConfigurationBuilder().createConfiguration())

    fun scorePw(pw: String): Pair<Int, Int> {
        return try {
            pwEntropy(pw) to pwScore(pw)
        }
        catch (e: Exception) {
            logger.error(e.safeMessage, e)
            0 to 0
        }
    }

    fun pwScore(pw: String) = nbvcxz.estimate(pw).basicScore
    fun pwEntropy(pw: String): Int {
        var length = 0
        // A charset adds its full size once if any character matches it.
        charsets.forEach {
            if (it.regex.containsMatchIn(pw)) {
                length += it.length
            }
        }
        // Bits are length times log2 of the pooled charset sizes. Example: "abc123" pools
        // 26+10=36, giving 6*ln(36)/0.693 ≈ 31. An empty password pools nothing and scores 0.
        if (length == 0) return 0
        return (pw.length * ln(length.toDouble()) / LN2).roundToInt()
    }

    fun passwordEntropyIsStrong(pw: String): Boolean {
        return pwEntropy(pw) >= MINIMUM_ENTROPY
    }

    suspend fun passwordScoreIsStrong(pw: String): Boolean {
        // nbvcxz estimates are serialised through scoreMutex.
        scoreMutex.withLock {
            return pwScore(pw) >= MINIMUM_SCORE
        }
    }

    // ensure CPU intensive tasks only run 1 at a time
    val scoreMutex = Mutex()

    data class PwCharset(val name: String, val regex: Regex, val length: Int)

    companion object: LoggerCompanion(PwChecker::class) {
        val charsets = listOf(
            PwCharset(name = "lowercase", regex = Regex("[a-z]"), length = 'z' - 'a' + 1),
            PwCharset(name = "uppercase", regex = Regex("[A-Z]"), length = 'Z' - 'A' + 1),
            PwCharset(name = "numbers", regex = Regex("[0-9]"), length = '9' - '0' + 1),
            PwCharset(name = "symbols", regex = Regex("[^a-zA-Z0-9]"), length = 33)
        )

        // minimum values for a password to count as strong
        const val MINIMUM_ENTROPY = 60
        const val MINIMUM_SCORE = 2

        const val LN2 = 0.693 // precomputed ln(2)
    }
}
