/*
 * Collects app-wide top-level helpers. These include null-guarded callbacks, builders for the
 * string keys under which per-device and per-group values are stored, number and date formatting,
 * hashing, Base64 encoding, query and phone-number normalising, log filtering, and coroutine
 * wrappers that log exceptions instead of propagating them. Most helpers are stateless. The
 * exception is the benchmark pair, which share one file-level start time, so benchmarkStart must
 * run before benchmark reports a meaningful delta. Cipher-text chunks named by splitCipherText are
 * read back by joinCipherText, which depends on the "keyN" names and their numeric order.
 */
package casa.keys.vault

import casa.keys.vault.crypto.toHexString
import casa.keys.vault.logic.BitcoinAddressLogic
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.util.logger
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.bouncycastle.util.encoders.Hex
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.slf4j.Logger
import org.spongycastle.util.encoders.Base64

/**
 * Calls block only when the argument is non-null, passing the smart-cast value; otherwise it
 * returns null without calling block. A null result can also come from a block that itself returns
 * null.
 */
fun <T1, R> safeLet(value1: T1?, block: (T1) -> R): R? {
  return if (value1 != null) block(value1) else null
}

/**
 * The overloads up to ten arguments keep the same rule: block runs only if every argument is
 * non-null, so a single null skips the call and yields null.
 */
fun <T1, T2, R> safeLet(value1: T1?, value2: T2?, block: (T1, T2) -> R): R? {
  return if (value1 != null && value2 != null) block(value1, value2) else null
}

fun <T1, T2, T3, R> safeLet(value1: T1?, value2: T2?, value3: T3?, block: (T1, T2, T3) -> R): R? {
  return if (value1 != null && value2 != null && value3 != null) block(
    value1,
    value2,
    value3
  ) else null
}

fun <T1, T2, T3, T4, R> safeLet(
  value1: T1?,
  value2: T2?,
  value3: T3?,
  value4: T4?,
  block: (T1, T2, T3, T4) -> R
): R? {
  return if (value1 != null && value2 != null && value3 != null && value4 != null) block(
    value1,
    value2,
    value3,
    value4
  ) else null
}

fun <T1, T2, T3, T4, T5, R> safeLet(
  value1: T1?,
  value2: T2?,
  value3: T3?,
  value4: T4?,
  value5: T5?,
  block: (T1, T2, T3, T4, T5) -> R
): R? {
  return if (value1 != null && value2 != null && value3 != null && value4 != null && value5 != null) block(
    value1,
    value2,
    value3,
    value4,
    value5
  ) else null
}

fun <T1, T2, T3, T4, T5, T6, R> safeLet(
  value1: T1?,
  value2: T2?,
  value3: T3?,
  value4: T4?,
  value5: T5?,
  value6: T6?,
  block: (T1, T2, T3, T4, T5, T6) -> R
): R? {
  return if (value1 != null && value2 != null && value3 != null && value4 != null && value5 != null && value6 != null) block(
    value1,
    value2,
    value3,
    value4,
    value5,
    value6
  ) else null
}

fun <T1, T2, T3, T4, T5, T6, T7, R> safeLet(
  value1: T1?,
  value2: T2?,
  value3: T3?,
  value4: T4?,
  value5: T5?,
  value6: T6?,
  value7: T7?,
  block: (T1, T2, T3, T4, T5, T6, T7) -> R
): R? {
  return if (value1 != null && value2 != null && value3 != null && value4 != null && value5 != null && value6 != null && value7 != null) block(
    value1,
    value2,
    value3,
    value4,
    value5,
    value6,
    value7
  ) else null
}

fun <T1, T2, T3, T4, T5, T6, T7, T8, R> safeLet(
  value1: T1?,
  value2: T2?,
  value3: T3?,
  value4: T4?,
  value5: T5?,
  value6: T6?,
  value7: T7?,
  value8: T8?,
  block: (T1, T2, T3, T4, T5, T6, T7, T8) -> R
): R? {
  return if (value1 != null && value2 != null && value3 != null && value4 != null && value5 != null && value6 != null && value7 != null && value8 != null) block(
    value1,
    value2,
    value3,
    value4,
    value5,
    value6,
    value7,
    value8
  ) else null
}

fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, R> safeLet(
  value1: T1?,
  value2: T2?,
  value3: T3?,
  value4: T4?,
  value5: T5?,
  value6: T6?,
  value7: T7?,
  value8: T8?,
  value9: T9?,
  block: (T1, T2, T3, T4, T5, T6, T7, T8, T9) -> R
): R? {
  return if (value1 != null && value2 != null && value3 != null && value4 != null && value5 != null && value6 != null && value7 != null && value8 != null && value9 != null) block(
    value1,
    value2,
    value3,
    value4,
    value5,
    value6,
    value7,
    value8,
    value9
  ) else null
}

fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> safeLet(
  value1: T1?,
  value2: T2?,
  value3: T3?,
  value4: T4?,
  value5: T5?,
  value6: T6?,
  value7: T7?,
  value8: T8?,
  value9: T9?,
  value10: T10?,
  block: (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10) -> R
): R? {
  return if (value1 != null && value2 != null && value3 != null && value4 != null && value5 != null && value6 != null && value7 != null && value8 != null && value9 != null && value10 != null) block(
    value1,
    value2,
    value3,
    value4,
    value5,
    value6,
    value7,
    value8,
    value9,
    value10
  ) else null
}

/**
 * Suspending counterpart of safeLet for up to six arguments, so block may call suspend functions;
 * any null argument skips block and returns null.
 */
suspend fun <T1, R> safeLetSuspend(
  value1: T1?,
  block: suspend (T1) -> R
): R? {
  return if (value1 != null) block(value1) else null
}

suspend fun <T1, T2, R> safeLetSuspend(
  value1: T1?,
  value2: T2?,
  block: suspend (T1, T2) -> R
): R? {
  return if (value1 != null && value2 != null) block(value1, value2) else null
}

suspend fun <T1, T2, T3, R> safeLetSuspend(
  value1: T1?,
  value2: T2?,
  value3: T3?,
  block: suspend (T1, T2, T3) -> R
): R? {
  return if (value1 != null && value2 != null && value3 != null) block(
    value1,
    value2,
    value3
  ) else null
}

suspend fun <T1, T2, T3, T4, R> safeLetSuspend(
  value1: T1?,
  value2: T2?,
  value3: T3?,
  value4: T4?,
  block: suspend (T1, T2, T3, T4) -> R
): R? {
  return if (value1 != null && value2 != null && value3 != null && value4 != null) block(
    value1,
    value2,
    value3,
    value4
  ) else null
}

suspend fun <T1, T2, T3, T4, T5, R> safeLetSuspend(
  value1: T1?,
  value2: T2?,
  value3: T3?,
  value4: T4?,
  value5: T5?,
  block: suspend (T1, T2, T3, T4, T5) -> R
): R? {
  return if (value1 != null && value2 != null && value3 != null && value4 != null && value5 != null) block(
    value1,
    value2,
    value3,
    value4,
    value5
  ) else null
}

suspend fun <T1, T2, T3, T4, T5, T6, R> safeLetSuspend(
  value1: T1?,
  value2: T2?,
  value3: T3?,
  value4: T4?,
  value5: T5?,
  value6: T6?,
  block: suspend (T1, T2, T3, T4, T5, T6) -> R
): R? {
  return if (value1 != null && value2 != null && value3 != null && value4 != null && value5 != null && value6 != null) block(
    value1,
    value2,
    value3,
    value4,
    value5,
    value6
  ) else null
}

/**
 * Pairs elements by position and stops at the shorter side, so with 3 left and 5 right items block
 * runs 3 times and the last 2 right items are never seen.
 */
fun <T, S> doubleForEach(left: Iterable<T>, right: Iterable<S>, block: (T, S) -> Unit) {
  left.asSequence().zip(right.asSequence()).forEach {
    block(it.first, it.second)
  }
}

/**
 * Gives logging a non-null text; the fixed fallback is used when the exception carries no message.
 */
val Exception.safeMessage: String
  get() = this.message ?: "NULL MESSAGE"

/**
 * Strips formatting before appending, so "1,234.5" with digit 6 becomes "1234.56".
 */
fun appendDigit(currentValStr: String, digit: Int): String {
  return stripNonDigits(currentValStr) + digit
}

/**
 * Keeps digits, periods and spaces; trim removes only outer spaces, so "$ 1 000" becomes "1 000".
 */
val STRIP_NON_DIGITS_RE = Regex("[^\\.0-9 ]")
fun stripNonDigits(str: String): String {
  return STRIP_NON_DIGITS_RE.replace(str, "").trim()
}

/**
 * Counts the characters after the first period: "12.345" gives 3, and both "12." and "12" give 0.
 */
fun numDigitsAfterDecimal(numStr: String): Int {
  val i = numStr.indexOf(".")
  return if (i == -1) 0 else numStr.length - i - 1
}

/**
 * Commas are removed before measuring so grouping separators don't count: "1,234.5" gives 4, and
 * "1,234" with no period also gives 4.
 */
fun numDigitsBeforeDecimal(numStr: String): Int {
  val i = numStr.replace(",", "").indexOf(".")
  return if (i == -1) numStr.replace(",", "").length else i
}

/**
 * toLong drops any fraction, so the value is read as whole milliseconds since the epoch.
 */
fun BigDecimal.toDateTime(): DateTime {
  return DateTime(this.toLong())
}

/**
 * 20 random bytes encode to 28 Base64 characters, the last being one "=" pad, since 20 bytes leave
 * a 2-byte final group.
 */
fun generateRandomPasshrase(): String {
  val random = SecureRandom()
  val bytes = ByteArray(20)
  random.nextBytes(bytes)
  return Base64.toBase64String(bytes)
}

/**
 * Compares dot-separated numeric parts left to right and lets the first differing part decide,
 * e.g. "2.3.1" against "2.4" is true at the second part; any failure to parse a part returns
 * false.
 */
fun isBelowMinClientVersion(currentVersion: String, minVersion: String): Boolean {
  val currentVersionSplit = currentVersion.split(".")
  val minVersionSplit = minVersion.split(".")
  val loops = minOf(currentVersionSplit.size, minVersionSplit.size)
  try {
    for (i in 0..loops) {
      if (currentVersionSplit[i].toInt() > minVersionSplit[i].toInt()) {
        return false
      }
      if (currentVersionSplit[i].toInt() < minVersionSplit[i].toInt()) {
        return true
      }
      if (i == loops) {
        return false
      }
    }
  } catch (ex: Exception) {
    // fail conservative
    return false
  }
  return false
}

/**
 * The two group ids held in the state get their own seed-phrase keys and every other id shares the
 * generic one; if both state ids were equal, the first branch would win.
 */
fun CasaReduxState.deviceGroupIdToSeedPhraseKey(deviceGroupId: String): String {
  return when (deviceGroupId) {
    this.basicMultiSigDeviceGroupId -> "basic_multisig_seed_phrase"
    this.phoneDeviceGroupId -> "mobile_wallet_seed_phrase"
    else -> "seed_phrase"
  }
}

/**
 * These builders append an id to a fixed prefix so each device, token or group gets its own stored
 * entry; changing a prefix leaves values saved under the old key unreachable.
 */
fun encryptedSeedPhraseKey(deviceId: String): String {
  return "encrypted_seed_phrase_$deviceId"
}

fun seedPhraseKey(deviceId: String): String {
  return "seed_phrase_$deviceId"
}

fun xpubMd5SeedPhraseKey(md5Suffix: String): String {
  return "xpub_md5_$md5Suffix"
}

fun xpubMd5SeedPhraseKeySecret(md5Suffix: String): String {
  return "xpub_md5_secret_$md5Suffix"
}

fun secretKeyKey(deviceId: String): String {
  return "secret_key_$deviceId"
}

fun lastSeedPhraseBackupCheck(deviceId: String): String {
  return "backup_check_$deviceId"
}

fun backupDeclinedKey(deviceId: String): String {
  return "backup_declined_$deviceId"
}

/**
 * toByteArray uses UTF-8, and the 32-byte digest is returned as 44 Base64 characters, not hex.
 */
fun sha256(str: String): String {
  val bytes = MessageDigest.getInstance("SHA-256").digest(str.toByteArray())
  return Base64.toBase64String(bytes)
}

/**
 * Returns the first listed index whose entry equals str, or null when none does; an index outside
 * the array throws.
 */
fun Array<String>.matchesExact(str: String, indexes: List<Int>): Int? {
  return indexes.find {
    this[it] == str
  }
}

/**
 * matches requires the whole name to fit, so "key12" passes while "key12x" or "mykey1" are
 * ignored.
 */
val keyPartRegex = Regex("key\\d+")

/**
 * Splits an encrypted cipher text into 32 character units keyed "key0", "key1", ...
 */
fun splitCipherText(cipherText: String): List<Pair<String, String>> {
  // A 70-character text yields key0 and key1 with 32 characters each and key2 with the last 6.
  return cipherText.chunked(32).mapIndexed { idx, str -> Pair("key${idx}", str) }
}

/**
 * Joins smaller units storage chunks into one cipher text.
 */
fun joinCipherText(chunks: Map<String, String>): String {
  // Entries not named keyN are dropped, so the map may carry unrelated fields alongside the
  // chunks.
  return chunks.toList().filter {
    it.first.matches(keyPartRegex)
  }.sortedBy {
    // Sorts by the number rather than the string so key10 follows key9; a string sort would put it
    // after key1 and scramble the text.
    it.first.substringAfter("key").toInt()
  }.map {
    it.second
  }.joinToString("")
}

/**
 * The Long is taken as milliseconds since the epoch.
 */
fun Long.toDateTime(): DateTime {
  return DateTime(this)
}

/**
 * Walks every device in all groups and saves its xpub under the per-device key only when nothing
 * is stored yet and the device has one. A stored value is never overwritten, and devices without
 * an id are skipped.
 */
fun persistXPubsIfNotPresent(dgs: List<DeviceGroup>, repository: Repository, logger: Logger) {
  dgs.map { it.devices }.flatten().forEach { device ->
    device.id?.let { deviceId ->
      val xPubKey = BitcoinAddressLogic.keyNameXPub(deviceId)
      val oldKey = repository.getString(xPubKey)
      val xpub = device.xpub
      if (oldKey == null && xpub != null) {
        logger.debug("xpub for deviceId:${deviceId} is null. saving xpub")
        repository.save(xPubKey, xpub)
      }
    }
  }
}

/**
 * Returns the signing user's display name from the first permission with a matching location type;
 * null if no permission matches, it has no signing user, or the name is null.
 */
fun List<DeviceGroup.Permission>.displayNameByLocationType(locationType: String): String? {
  return this.find {
    it.locationType == locationType
  }?.let {
    it.signingUser?.let {
      it.displayName
    }
  }
}

/**
 * Both label rules must hold. The two multisig labels need recovery questions, and the two shield
 * labels need a recovery photo. Any other label needs neither and returns true, and a null flag
 * counts as not set. For example, a "Key Shield" group is true only when hasRecoveryPhoto is true,
 * whatever the questions flag says.
 */
fun User.hasRecovery(deviceGroup: DeviceGroup): Boolean {
  val requiresQuestions =
    deviceGroup.label == "Basic Multisig" || deviceGroup.label == "Eth Basic Multisig"

  return (!requiresQuestions || this.hasRecoveryQuestions == true) &&
    (deviceGroup.label != "Key Shield" && deviceGroup.label != "Eth Shield" || this.hasRecoveryPhoto == true)
}

/**
 * Maps the stored name back to the enum; nothing stored gives null, while a stored name that isn't
 * a constant makes valueOf throw.
 */
fun idempotencyState(repository: Repository, token: String): IdempotentState? = repository.getString(idempotencyTokenKey(token))?.let {
  IdempotentState.valueOf(it)
}

fun idempotencyTokenKey(token: String): String {
  return "idempotency_$token"
}

fun feeRateEstimateKey(walletAccountId: String) = "fee_rate_estimate_$walletAccountId"
fun newAccountKey(phoneDeviceGroupId: String) = "new_account_$phoneDeviceGroupId"
fun shownImproveSecurityTooltip(deviceGroupId: String) = "shown_improve_security_$deviceGroupId"
fun userCloudTokenKey(userId: String) = "cloud_token_user_$userId"
fun deviceGroupWasSeenAsNotSetup(deviceGroupId: String) = "device_group_not_setup_$deviceGroupId"

/**
 * "MMM" prints a short month name, "dd" a zero-padded day, "yyyy" the year and "h:mm aa" a 12-hour
 * time with its AM/PM marker.
 */
val MONTH_FORMAT: DateTimeFormatter = DateTimeFormat.forPattern("MMM")
val DAY_OF_MONTH_FORMAT: DateTimeFormatter = DateTimeFormat.forPattern("dd")
val YEAR_FORMAT: DateTimeFormatter = DateTimeFormat.forPattern("yyyy")
val TIME_OF_DAY_FORMAT: DateTimeFormatter = DateTimeFormat.forPattern("h:mm aa")
fun shownExcessFundsUpsellKey(deviceGroupId: String) = "shown_excess_funds_upsell_$deviceGroupId"
/**
 * Forces exactly two fraction digits and groups thousands, so 1234.5 prints "1,234.50" in an
 * English locale; the separators follow the default locale.
 */
val TWO_DECIMAL_PLACES_FORMAT = DecimalFormat("###,###,###,##0.00")
/**
 * Same grouping with no fraction digits; DecimalFormat rounds HALF_EVEN by default, so 2.5 prints
 * "2" and 3.5 prints "4".
 */
val NO_DECIMAL_PLACES_FORMAT = DecimalFormat("###,###,###,##0")

/**
 * Shifts the instant to the device's default zone first, so the parts show local wall-clock time;
 * only the month is upper-cased, for example "JAN".
 */
fun dateToParts(dateTime: DateTime): DateParts {
  val timeZone = DateTimeZone.getDefault() ?: DateTimeZone.UTC
  val localDate = dateTime.withZone(timeZone)

  val month = MONTH_FORMAT.print(localDate).uppercase(Locale.getDefault())
  val dayOfMonth = DAY_OF_MONTH_FORMAT.print(localDate)
  val year = YEAR_FORMAT.print(localDate)
  val timeOfDay = TIME_OF_DAY_FORMAT.print(localDate)
  return DateParts(month, dayOfMonth, year, timeOfDay)
}

/**
 * Splits on "&" and URL-decodes the name and value around the first "=", keeping insertion order;
 * a repeated name overwrites the earlier value in its old position. A part without "=" is stored
 * undecoded with an empty value, so an empty query gives one entry with an empty key.
 */
fun splitQuery(query: String): Map<String, String> {
  val map = LinkedHashMap<String, String>()

  query.split("&".toRegex()).forEach {
    val i = it.indexOf("=")
    if (i > -1) {
      map[URLDecoder.decode(it.substring(0, i), "UTF-8")] = URLDecoder.decode(it.substring(i + 1), "UTF-8")
    } else {
      map[it] = ""
    }
  }
  return map
}

/**
 * Going through toString rounds the printed decimal rather than the binary double, so 1.005
 * becomes 1.01, whereas BigDecimal(1.005) would hold 1.00499… and round down.
 */
fun Double.to2Decimals(): Double {
  // Rounds half up to two decimal places. For example, 1.2345 becomes 1.23 and 1234.0 stays 1234.0.
  return BigDecimal(this.toString()).setScale(2, RoundingMode.HALF_UP).toDouble()
}

/**
 * Normalises to "+" followed by digits only. For "US", input starting with "+1" or "1" keeps its
 * digits, so "1 555 0100" gives "+15550100", and anything else gets "+1" prefixed, so "555 0100"
 * also gives "+15550100". Other country codes get "+" plus the digits in both branches.
 */
fun sendWyrePhoneTransformer(phone: String, countryCode: String): String {
  return when (countryCode) {
    "US" -> {
      when {
        phone.trim().startsWith("+1") -> "+" + phone.extractNonDigits()
        phone.trim().startsWith("1") -> "+" + phone.extractNonDigits()
        else -> "+1" + phone.extractNonDigits()
      }
    }
    else -> {
      when {
        phone.trim().startsWith("+") -> "+" + phone.extractNonDigits()
        else -> "+" + phone.extractNonDigits()
      }
    }
  }
}

/**
 * Deletes every character outside 0-9, so "+1 (555)" becomes "1555".
 */
private val NON_DIGIT_REGEX = Regex("[^0-9]")
private fun String.extractNonDigits(): String {
  return NON_DIGIT_REGEX.replace(this, "")
}

/**
 * Replaces duplicate whitespace characters with a single space.
 * Trims beginning and end whitespace.
 */
fun whitespaceAndTrimName(str: String): String {
  // \s matches tabs and newlines too, so "a\t\n b" becomes "a b".
  return str.trim().replace("\\s+".toRegex(), " ")
}

fun File.copyInputStreamToFile(inputStream: InputStream) {
  // use closes the file even if copying fails; the input stream is left open for the caller.
  this.outputStream().use { fileOut ->
    inputStream.copyTo(fileOut)
  }
}

/**
 * The return value counts source bytes read, not Base64 characters written. Whole 3-byte groups
 * are encoded as they are read, and any remainder is encoded at the end.
 */
fun InputStream.copyToAsBase64(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
  var bytesCopied: Long = 0
  // The two extra bytes leave room for up to two carried bytes in front of a full read of
  // bufferSize.
  val buffer = ByteArray(bufferSize + 2)
  var carry = 0
  var bytes = read(buffer, 0, bufferSize)

  while (bytes >= 0) {
    val total = carry + bytes
    // Only a multiple of three bytes is encoded per round so no padding appears mid-stream. For
    // example, 2 carried plus 8 read gives total 10 and whole 9. Those 9 bytes become 12
    // characters, and 1 byte carries over.
    val whole = total - total % 3
    val encoded = Base64.encode(buffer, 0, whole)
    out.write(encoded, 0, encoded.size)
    bytesCopied += bytes
    carry = total - whole
    // Moves the unencoded tail to the front so the next read appends right after it.
    System.arraycopy(buffer, whole, buffer, 0, carry)
    bytes = read(buffer, carry, bufferSize)
  }
  // Encodes the final 1 or 2 leftover bytes, the only place "=" or "==" padding is written.
  if (carry > 0) {
    val encoded = Base64.encode(buffer, 0, carry)
    out.write(encoded, 0, encoded.size)
  }
  return bytesCopied
}

/**
 * Like copyInputStreamToFile, but the file receives Base64 text instead of raw bytes.
 */
fun File.copyInputStreamToFileAsBase64(inputStream: InputStream) {
  this.outputStream().use { fileOut ->
    inputStream.copyToAsBase64(fileOut)
  }
}

/**
 * Reads the whole file into memory before encoding, unlike the streaming copy above.
 */
fun File.asBase64String(): String {
  return String(Base64.encode(this.readBytes(), 0, this.length().toInt()))
}

/**
 * Fills the first half word by word until its joined length reaches half the string's length,
 * rounded down. For example, "aa bb cc dd" has length 11 and half 5. It stops after "aa bb", which
 * has length 5, leaving "cc dd" for the second half.
 */
fun String.halfSplitByWhiteSpace(): Pair<String, String> {
  val phraseWords = this.split(" ")
  val formattedPhrase = mutableListOf<String>()

  var index = 0
  while ((formattedPhrase.joinToString(" ")).length < this.length / 2) {
    formattedPhrase.add(phraseWords[index])
    index++
  }
  val secondHalf = mutableListOf<String>()
  while (index <= phraseWords.size - 1) {
    secondHalf.add(phraseWords[index])
    index++
  }
  return Pair(formattedPhrase.joinToString(" "), secondHalf.joinToString(" "))
}

/**
 * The comma variant keeps commas instead of periods, for locales that write the decimal part after
 * a comma.
 */
val STRIP_NON_DIGITS_PERIOD_RE = Regex("[^\\.0-9 ]")
val STRIP_NON_DIGITS_COMMA_RE = Regex("[^,0-9 ]")
/**
 * With isSwappedFormatting, "1.234,5 €" becomes "1234,5".
 */
fun stripNonDigits(str: String, isSwappedFormatting: Boolean): String {
  val morphedRegex = if (isSwappedFormatting) STRIP_NON_DIGITS_COMMA_RE else STRIP_NON_DIGITS_PERIOD_RE
  return morphedRegex.replace(str, "").trim()
}

/**
 * Strips characters by the default locale's decimal separator and then parses with that locale. In
 * a comma-decimal locale, "1.234,5" becomes "1234,5" and parses to 1234.5. Parsing stops at the
 * first unusable character, so "12 34" gives 12. Text with no leading number, such as an empty
 * string, returns null.
 */
fun String.safeToDouble(): Double? {
  val formatter = (NumberFormat.getInstance() as DecimalFormat)
  val symbols = formatter.decimalFormatSymbols
  val isSwappedFormatting = symbols.decimalSeparator == ','
  val morphedRegex = if (isSwappedFormatting) STRIP_NON_DIGITS_COMMA_RE else STRIP_NON_DIGITS_PERIOD_RE
  val strippedVal = morphedRegex.replace(this, "").trim()
  return try {
    formatter.parse(strippedVal).toDouble()
  } catch (e: Exception) {
    null
  }
}

/**
 * Null gives null, as does text BigDecimal rejects such as "1,000"; exponent text like "1e3" is
 * accepted.
 */
fun String?.safeToBigDecimal(): BigDecimal? {
  return try {
    return this?.let { BigDecimal(it) }
  } catch (e: Exception) {
    null
  }
}

/**
 * Same for BigInteger: decimal text such as "1.5" is rejected and yields null.
 */
fun String?.safeToBigInteger(): BigInteger? {
  return try {
    return this?.let { BigInteger(it) }
  } catch (e: Exception) {
    null
  }
}

/**
 * Hashes the UTF-8 bytes with MD5 and upper-cases the text toHexString makes from the 16-byte
 * digest.
 */
fun md5Checksum(input: String): String {
  val md = MessageDigest.getInstance("MD5")
  md.update(input.toByteArray())
  val digest = md.digest()
  return digest.toHexString().uppercase()
}

fun String.md5() = md5Checksum(this)

/**
 * Builds a new list in which every element matching block, not just the first, becomes newValue;
 * the receiver is unchanged.
 */
fun <T> List<T>.replace(newValue: T, block: (T) -> Boolean): List<T> {
  return map {
    if (block(it)) newValue else it
  }
}

private val SATOSHIS_PER_BTC: BigDecimal = BigDecimal.valueOf(100_000_000)
/**
 * Dividing by a power of ten always terminates, so divide needs no MathContext: 150000000 satoshis
 * give 1.5.
 */
fun BigInteger.satsToBitcoins(): BigDecimal {
  return BigDecimal(this).divide(SATOSHIS_PER_BTC)
}

/**
 * One value shared by every logger and thread; each benchmarkStart resets it for all callers.
 */
private var startTime: Long = 0L

/**
 * Logs at trace level, attaching the throwable when one is given.
 */
fun Logger.mark(msg: String, throwable: Throwable? = null) {
  val message = "MARK: $msg"
  if (throwable != null) {
    this.trace(message, throwable)
  } else {
    this.trace(message)
  }
}

fun Logger.benchmarkStart() {
  startTime = DateTimeUtils.currentTimeMillis()
  benchmark("START")
}

fun Logger.benchmark(msg: String) {
  // Milliseconds since the last benchmarkStart; without one, startTime is 0 and the delta is the
  // full epoch time.
  val delta = (DateTimeUtils.currentTimeMillis() - startTime)
  this.trace("MARK(${delta}) $msg")
}

/**
 * Matched as substrings ignoring case; any part containing one is dropped whole.
 */
val filterWords = listOf(
  "password",
  "Authorization",
  "secretKey",
  "ztoken",
  "individualSsn",
  "xpub",
  "refreshToken",
  "secret",
  "answer",
  "link_token",
  "linkAccount",
  "No BuyOrderUser found"
)

/**
 * Really dumb utility for filtering secrets from logs...
 */
fun sanitizeRequestString(requestStr: String, delimiter: String = "\n"): String {
  // Splits on delimiter and keeps only parts containing no filter word, rebuilding them with "\n"
  // even when another delimiter was used. For example, "user=a\npassword=b" returns "user=a\n".
  // The fold turns null on the first match and then stays null.
  val splitStrings = requestStr.split(delimiter)
  var sanitizedStr = ""
  splitStrings.forEach {
    val currentValidStr: String? = "$it\n"
    val sanitizedVal = currentValidStr?.let { curr ->
      filterWords.fold<String, String?>(curr) { acc, filterWord ->
        if (acc != null) {
          // Tests the original part rather than acc, so the appended newline plays no part in
          // matching.
          if (it.contains(filterWord, true)) {
            null
          } else {
            acc
          }
        } else {
          acc
        }
      }
    }

    sanitizedVal?.let { validStr ->
      sanitizedStr += validStr
    }
  }
  return sanitizedStr
}

/**
 * Really dumb utility for filtering some secrets from logs...
 */
fun Logger.sanitizedDebug(str: String) {
  this.debug(sanitizeRequestString(str))
}

fun Logger.sanitizedError(str: String, delimiter: String = "\n") {
  // Passing a delimiter such as "&" filters a query-style string field by field.
  this.error(sanitizeRequestString(str, delimiter = delimiter))
}

/**
 * Runs [block] asynchronously on [dispatcher], logging any exception and yielding null instead.
 */
fun <T> CoroutineScope.safeAsync(
  dispatcher: CoroutineDispatcher,
  block: suspend CoroutineScope.() -> T
): Deferred<T?> {
  // The catch makes the Deferred complete with null instead of failing. CancellationException is
  // an Exception, so a cancellation inside block is also logged and turned into null.
  return async(dispatcher) {
    try {
      block()
    } catch (e: Exception) {
      logger.error(e.safeMessage, e)
      null
    }
  }
}

/**
 * Launches [block] on [dispatcher], logging any exception instead of propagating it.
 */
fun <T> CoroutineScope.safeLaunch(
  dispatcher: CoroutineDispatcher,
  block: suspend CoroutineScope.() -> T
): Job {
  // Catching here keeps a failure from reaching the scope's handler or cancelling sibling jobs;
  // block's result is discarded.
  return launch(dispatcher) {
    try {
      block()
    } catch (e: Exception) {
      logger.error(e.safeMessage, e)
    }
  }
}

fun List<DeviceGroup>.keyShield(): DeviceGroup? {
  // Each lookup returns the first group whose label matches exactly and case-sensitively, or null;
  // the literals match those hasRecovery checks.
  return this.find { it.label == "Key Shield" }
}

fun List<DeviceGroup>.ethShield(): DeviceGroup? {
  return this.find { it.label == "Eth Shield" }
}

fun List<DeviceGroup>.basicMultisig(): DeviceGroup? {
  return this.find { it.label == "Basic Multisig" }
}

fun List<DeviceGroup>.ethBasic(): DeviceGroup? {
  return this.find { it.label == "Eth Basic Multisig" }
}

fun List<DeviceGroup>.singleKeyDeviceGroup(): DeviceGroup? {
  return this.find { it.label == "Single Key" }
}

fun List<DeviceGroup>.phoneDeviceGroup(): DeviceGroup? {
  return this.find { it.label == "Phone" }
}

fun isQRCodeDeviceType(deviceType: String?): Boolean {
  // Exact, case-sensitive comparison against two type strings; null gives false.
  return deviceType == "keystone" || deviceType == "passport"
}

fun String.decodeHexNonStrict(): ByteArray {
  // Only a lowercase "0x" prefix is removed before decoding; anything Hex.decode can't read
  // throws.
  return if (this.startsWith("0x")) {
    Hex.decode(this.substring(2))
  } else {
    Hex.decode(this)
  }
}

fun <T> safeSwap(oldList: MutableList<T>, newList: List<T>) {
  // Replaces the contents only when the sizes differ or either list has an element the other
  // lacks, so a reordering such as old [a,b] and new [b,a] leaves the old list unchanged.
  val shouldClearAndAdd = newList.size != oldList.size ||
    newList.any {
      oldList.contains(it).not()
    } ||
    oldList.any {
      newList.contains(it).not()
    }
  if (shouldClearAndAdd) {
    oldList.clear()
    oldList.addAll(newList)
  }
}
