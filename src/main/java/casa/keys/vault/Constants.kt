/*
 * Declares app-wide top-level constants: string keys that name stored or passed values, integer
 * request and result codes, single-letter server location codes, web addresses, and numeric limits
 * and durations. Most are `const val`, so each value is copied into every place that reads it, and
 * changing one means rebuilding all code that uses it. For a key, its text, not its constant name,
 * decides whether a writer and a reader meet. The few plain `val`s are set up at run time, when
 * this file's top-level properties are first used. Location codes declared near the end feed the
 * HW_LOCATION_TYPES list near the top, which works because constants don't depend on declaration
 * order.
 */
package casa.keys.vault

import java.util.Locale

/**
 * Full addresses used as written, with no placeholder to fill, unlike the `%s` templates further
 * down.
 */
const val PREMIUM_UPSELL_CALENDAR_URL = "https://contact.vault.example/meetings/advisor-one/introduction-to-multisig-"
const val PREMIUM_ANNUAL_CHECKIN_CALENDAR_URL = "https://contact.vault.example/meetings/client-service/-annual-review"

// Subscription
const val TIER = "tier"

// Wallet
const val SOURCE_AMOUNT = "source_amount"
/**
 * Each key is a plain string, so a lookup succeeds only when both sides use exactly the same text;
 * refer to the constant instead of retyping the literal.
 */
const val ACCOUNT_EXPIRATION_ENABLED = "account_expiration_enabled"
const val LIMIT_TYPE = "limit_type"
const val FUNDING_SOURCE = "funding_source"
/**
 * Holds the three-letter ISO 4217 code rather than a printed currency sign, so it is a valid
 * argument to java.util.Currency.getInstance.
 */
const val USD_SYMBOL = "USD"
const val USER_CONFIRMED_TX = "user_confirmed_tx"
const val WALLET_BALANCE = "wallet_balance"
const val MINER_FEE = "miner_fee"
const val CAN_CREATE_TX = "can_create_tx"
const val WALLET_ACCOUNT = "wallet_account"
const val WALLET_ACCOUNT_ID = "wallet_account_id"
const val SHOW_BUY_BITCOIN = "show_buy_bitcoin"
const val WALLET_ACCOUNT_COLLECTION_ID = "wallet_account_collection_id"
const val HIDE_ASSETS = "hide_assets"
const val ADDL_BALANCES_DETECTED = "addl_balances_detected"
const val SELECTED_ADDRESSES = "selected_addresses"
const val ADDRESS = "address"
const val MEMO = "memo"
/**
 * Sits in the same 1000–1044 numeric range as the request codes below, so check a new code against
 * that whole range before using it.
 */
const val RESULT_SAVE_BACKUP = 1040

// OK Results
const val REQUEST_CODE_SUCCESS = 1044

/**
 * A Locale is neither a primitive nor a String, so it can't be `const`; this is an ordinary val
 * set at run time. When passed explicitly to a formatter, Locale.US writes a decimal such as
 * 1234.5 with a dot separator, whatever the device's locale.
 */
val DEFAULT_CURRENCY_LOCALE: Locale = Locale.US

// This is the number of seconds between each polling request i.e. every 5 seconds
const val POLLING_INTERVAL_SECONDS = 5

// Server values for user location types
const val MOBILE_LOCATION_TYPE = "a"
/**
 * Server codes are single letters compared as exact, case-sensitive text, so an upper-case letter
 * would not match.
 */
const val HOME_LOCATION_TYPE = "b"
const val HARDWARE_LOCATION_TYPE = "f"

// Support URLS
const val BUY_ERROR_FAQ = "https://support.vault.example/hc/en-us/articles/360046681172-Buying-Bitcoin-Troubleshooting-Guide"
const val SUBACCOUNTS_INFO_URL = "https://support.vault.example/hc/en-us/articles/360059606511"
const val TERMS_OF_SERVICE = "https://vault.example/terms-of-service"

// Bitcoin and Ethereum prices in USD
const val PRICES_URL = "https://min-api.cryptocompare.com/data/pricemulti?fsyms=BTC,ETH&tsyms=USD"

// API Auth Tokens
const val API_AUTH_TOKEN = "auth_token"
const val API_REFRESH_TOKEN = "refresh_token"

/**
 * Built from codes declared later in this file; they are compile-time constants, so their values
 * are already fixed here and the list holds no nulls. It holds the home, office, safe, hardware
 * and sixth-key codes, so `x in HW_LOCATION_TYPES` is true for OFFICE_LOCATION_TYPE but false for
 * the mobile, CASA_LOCATION_TYPE and upgrade codes.
 */
val HW_LOCATION_TYPES = listOf<String>(
        HOME_LOCATION_TYPE,
        OFFICE_LOCATION_TYPE,
        SAFE_LOCATION_TYPE,
        HARDWARE_LOCATION_TYPE,
        SIXTH_KEY_LOCATION_TYPE,
)

const val KEYSHIELD_TUTORIAL_NEEDED = "keyshield_tutorial_needed"
const val REFER_A_FRIEND_HELP_URL = "https://support.vault.example/hc/en-us/articles/4405162836493"
const val KEYSTONE_HEALTH_CHECK_SUPPORT_URL = "https://support.vault.example/hc/en-us/articles/4409308493709"
const val KEYSTONE_SETUP_GUIDE_URL = "https://support.vault.example/hc/en-us/articles/4409292318605"
const val KEYSTONE_SIGNING_TX_SUPPORT_URL = "https://support.vault.example/hc/en-us/articles/4409312490893"
const val KEYSTONE_ADDING_TO_KEYSET_SUPPORT_URL = "https://support.vault.example/hc/en-us/articles/4409292318605"
const val STORE_URL = "https://support.vault.example/hc/en-us/articles/7933771556621-Where-to-purchase-your-hardware-device"
const val FOUNDATION_SIGNING_GUIDE = "https://support.vault.example/hc/en-us/articles/4415386696461-Signing-a-Transaction-with-Foundation-Passport"
const val GENERIC_QR_SIGNING_GUIDE = "https://support.vault.example/hc/en-us/articles/5348946971917"
const val FOUNDATION_PASSPORT_SETUP_GUIDE_URL = "https://support.vault.example/hc/en-us/articles/4415386831245-Passport-Setup"
const val CASA_RECOVERY_DEVICE_TYPE = "casa-recovery"

const val CASA_LOCATION_TYPE = "e"

/**
 * The stored text differs from this constant's name, so search for the string value, not the name,
 * when tracing where the flag is read. Keep the text unchanged so values already saved under it
 * are still found.
 */
const val SHOW_BOOKING_CALENDAR = "show_hubspot_calendar"
const val SHOW_HARDWARE_SETUP_CALENDAR = "show_hardware_setup_calendar"

const val HELP_EMAIL = "help@team.example"
const val DIAMOND_HELP_EMAIL = "VIPhelp@team.example"


/**
 * Declared without `const`, so unlike its neighbors it is read through a property getter and can't
 * appear in annotation arguments.
 */
val ANDROID_DEVICE_TYPE = "android"
val IPHONE_DEVICE_TYPE = "iphone"

// Tutorial shown upgrading user from BM
const val NEEDS_BM_2HW_TUTORIAL = "needs_bm_2hw_tutorial"

// lock screen sign in pref keys
const val SHOULD_SHOW_LOCK_SCREEN = "should_show_lock_screen"
const val ENABLE_LOCK_SCREEN = "enable_lock_screen"
const val SHOW_HELP = "show_help"
const val SHOULD_CANCEL = "should_cancel"


const val SHOWN_INHERITANCE_AVAILABLE_UPSELL = "shown_inheritance_available_upsell"
const val SHOWN_KEY_MGMT_WARNING = "shown_key_mgmt_warning"
/**
 * 250 × 1024 = 256000, which is where the trailing note's 250 kb comes from; it is a byte count
 * held as an Int.
 */
const val MAX_INTENT_VALUE_SIZE_BYTES = 256000 //250 kb

/**
 * Google Drive
 */
const val GOOGLE_DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.file"

const val HELP_ME_CHOOSE_ARTICLE_URL = "https://support.vault.example/hc/en-us/articles/360045419111-Choosing-your-Basic-Multisig-setup"
/**
 * A Long literal, so it can be passed where a Long duration is expected without conversion; no
 * unit is stated here.
 */
const val SPRING_ANIM_DURATION = 250L

/**
 * Request codes let a caller tell which started screen or dialog a returned result belongs to. The
 * numbers below are listed out of order, so read the whole block before picking a new one.
 */
const val REQUEST_CODE_DEFAULT = 1000 // Default dialog confirmation request code

const val REQUEST_2FA_CONFIRM = 1020
const val REQUEST_2FA_SIG = 1021
const val REQUEST_2_OF_3_UPGRADE = 1027
const val REQUEST_BACKUP_SIGN_OUT_AND_PROMPT = 1037
const val REQUEST_BACKUP_PROMPT = 1022
const val REQUEST_BACKUP_CONFIRM_NO_BACKUP = 1023
const val REQUEST_BACKUP_FAILED = 1038
const val REQUEST_BACKUP_NOT_FOUND = 1039
const val REQUEST_CHANGE_FEE_RATE = 1028
const val REQUEST_HELP_EMAIL_SEND_LOGS = 1043
const val REQUEST_HELP_EMAIL_SEND = 1009
const val REQUEST_HELP_EMAIL_SEND_CHOOSE = 1010
const val REQUEST_SETUP_SINGLE_KEY = 1011
const val REQUEST_SETUP_MOBILE_KEY = 1012
const val REQUEST_LOCK_SCREEN = 1013
const val REQUEST_CREATE_SECURITY_ANSWERS = 1014
const val REQUEST_SECURITY_CHALLENGE = 1016
const val REQUEST_SECURITY_SUCCESS = 1018
const val REQUEST_WALLET_ACCOUNT_FROM_ADDRESS_SELECT = 1019
const val REQUEST_CAMERA_CAPTURE = 1017
const val REQUEST_CONFIRM_EMAIL = 1025
const val REQUEST_ARCHIVED_ACCOUNTS = 1014
const val REQUEST_CODE_AMOUNT = 1036
const val REQUEST_CONFIRM_CREDS = 1008
const val REQUEST_CONFIRM_MARK_COMPROMISED = 1029
const val REQUEST_CONFIRM_SEND = 1034
const val REQUEST_BUY_BITCOIN_HOME = 1032
const val REQUEST_KEY_UNLOCK = 1031
const val REQUEST_BUY_BITCOIN_BIO_ENTRY = 1033
const val REQUEST_EDIT_KEY_SHIELD_NAME = 1024
const val REQUEST_SECURITY_ANSWER_SAVED = 1015
const val REQUEST_EXPORT_QR_CODE = 1041
const val REQUEST_HW_SIGN = 1007
const val REQUEST_CODE_LINK_NEW_INTRO = 1004
const val REQUEST_CODE_LINK_NEW_DEVICE = 1002
const val REQUEST_REGEN_PHONE_KEY = 1006
const val REQUEST_KEYSET_TYPE_SWITCH = 1026
const val REQUEST_MEMO_EDIT = 1035
const val REQUEST_CODE_PASTE_ADDRESS = 1001
/**
 * These two are String keys, not Int codes, despite the REQUEST_ prefix. The second one's text
 * does not match its name.
 */
const val REQUEST_ADDRESS_COIN_TYPE = "requestAddressCoinType"
const val REQUEST_ADDRESS_POST = "requestAddressRedir"
const val REQUEST_CODE_CAPTURE_QR = 1003
const val REQUEST_CODE_TRANSFER_FUNDS = 1042
const val REQUEST_CODE_HEALTH_CHECK = 1005
/**
 * A result code rather than a request code, placed in the same numeric range.
 */
const val RESULT_HEALTH_CHECK_MISMATCH = 1030

// Account expiration
const val IS_EXPIRED = "is_expired"

// Account expiration product readiness
const val GOLD_UPSELL_WARNING_URL =
        "https://vault.example/gold?pk_campaign=silver-cycle-warning&pk_source=vault&pk_medium=app"

const val GOLD_UPSELL_PERSISTENT_URL =
        "https://vault.example/gold?pk_campaign=silver-cycle-persistent&pk_source=vault&pk_medium=app"

const val GOLD_PLAN_DETAILS_URL =
        "https://vault.example/gold"

const val DIAMOND_PLAN_DETAILS_URL =
        "https://vault.example/diamond"

const val WALLET_PLAN_DETAILS_URL =
        "https://vault.example/wallet"

const val PLATINUM_PLAN_DETAILS_URL =
        "https://vault.example/platinum"
        
/**
 * Same text as GOLD_UPSELL_PERSISTENT_URL; the two variants below change only the plan path and
 * keep the same query parameters.
 */
const val LEARN_MORE = "https://vault.example/gold?pk_campaign=silver-cycle-persistent&pk_source=vault&pk_medium=app"
const val LEARN_MORE_PLATINUM = "https://vault.example/platinum?pk_campaign=silver-cycle-persistent&pk_source=vault&pk_medium=app"
const val LEARN_MORE_DIAMOND = "https://vault.example/diamond?pk_campaign=silver-cycle-persistent&pk_source=vault&pk_medium=app"
const val GOLD_FREE_TRIAL_URL = "https://trial.vault.example"

/**
 * Measured in days; converted for time arithmetic, 30 days is 30 × 86,400 = 2,592,000 seconds.
 */
const val UPSELL_NOTIFICATION_SNOOZE_DAYS = 30

const val DIAMOND_ADVISOR_NUMBER = "+1(555)010-0100"
const val EMERGENCY_NUMBER = "+1(555)010-0199"
/**
 * A Long, unlike the Int limits below, so comparisons against it widen the other side to Long.
 */
const val SENDWYRE_DOC_UPLOAD_LIMIT = 6_110_123L
const val SENDWYRE_DAILY_ACH_LIMIT = 25000
const val SENDWYRE_DAILY_DEBIT_LIMIT = 25000

const val BOOK_TWO_FA_HELP_URL = "https://contact.vault.example/meetings/client-service/disabling-2fa-"
/**
 * In seconds; compared against a millisecond clock, it becomes 60 × 1000 = 60,000 milliseconds.
 */
const val BITCOIN_HISTORICAL_PRICES_EXPIRATION_SECONDS = 60

/**
 * Exact texts: Kotlin's String == is case-sensitive and whitespace-sensitive, so a comparison
 * matches only identical wording.
 */
const val SEND_WYRE_FALSE_POSITIVE_NOTE_1 = "Payment method not yet submitted"
const val SEND_WYRE_FALSE_POSITIVE_NOTE_2 = "Please submit an ACH form for your bank account"

/**
 * Each is a count of hours: 7 × 24 = 168, 30 × 24 = 720, 365 × 24 = 8760. They are Strings, so
 * parse them, for example with toInt(), before doing arithmetic.
 */
const val SEND_WYRE_WEEK_HOURS = "168"
const val SEND_WYRE_MONTH_HOURS = "720"
const val SEND_WYRE_YEAR_HOURS = "8760"

// Recovery URL
const val SIGNATURE_VERIFICATION_URL = "https://contact.vault.example/meetings/advisor-two/signature-verification"

const val HAS_COMPLETED_INHERITANCE_APPLICATION = "has_completed_inheritance_application"

const val UTXO_CONSOLIDATE_FAQ = "https://support.vault.example/hc/en-us/articles/4405982348685"

// Single party inheritance
const val SINGLE_PARTY_INHERITANCE_URL = "https://%s/inheritance"

// Pairing
const val KEY_CREATED = "key_created"

// Backup Setup
const val BACKUP_SETUP_PROMPTED = "backup_setup_prompted"

// Default Accounts
const val HIDE_BASIC_MULTISIG = "hide_basic_multisig"
/**
 * Its stored text drops the leading "have" of the name, so search by the text when tracing reads
 * and writes.
 */
const val HAVE_SHOWN_HIDE_BASIC_MULTISIG = "shown_hide_basic_multisig"
const val BASIC_MULTISIG_LABEL = "Basic Multisig"
const val BUTTON_TEXT = "button_text"

//// Key Shield SeedPhrase
@Deprecated(message = "use seedPhraseKey instead")
const val KEY_SHIELD_ETHEREUM_SEED_PHRASE = "keyshield_ethereum_seed_phrase"
const val KEY_SHIELD_MOBILE_SEED_PHRASE_ENCRYPTED = "key_shield_mobile_key_seed_phrase_encrypted"
const val KEY_SHIELD_LABEL = "Key Shield"
const val TEAM_KEY_SHIELD_DISPLAY_LABEL = "Your Team Key Shield"
const val KEY_SHIELD_ETHEREUM_LABEL = "Eth Shield"
/**
 * Uses of this constant compile with a deprecation warning. The key text is unchanged, so anything
 * already saved under it can still be looked up.
 */
@Deprecated(message = "use seedPhraseKey instead")
const val ETH_BASIC_SEED_PHRASE = "eth_basic_seed_phrase"
const val EMAIL = "email"
const val NAME = "name"
const val HAS_CHECKED_CASA_KEY_SETUP = "has_checked_casa_key_setup"

const val BASIC_MULTISIG_SEED_PHRASE = "basic_multisig_seed_phrase"
/**
 * A separate key from BASIC_MULTISIG_SEED_PHRASE above, so a value saved under one is never found
 * under the other. The same plain and encrypted pairing repeats for the mobile wallet keys further
 * down.
 */
const val BASIC_MULTISIG_MOBILE_SEED_PHRASE_ENCRYPTED = "basic_multisig_mobile_key_seed_phrase_encrypted"

const val BITCOIN_URI = "bitcoin_uri"

const val SHOW_VAULT_TOUR_KEY = "show_vault_tour_key"
const val SHOW_PAY_TOUR_KEY = "show_pay_tour_key"

const val SHOW_PAY_CARD_LOTTIE = "show_pay_card_lottie"

const val SHOW_PAY_TAB_REFERRAL_KEY = "show_pay_tab_referral_key"

const val HAS_ACKNOWLEDGED_ETH_UPSELL = "has_acknowledged_eth_upsell"

const val USER_JSON = "user_json"

// Server values for user location types
const val OFFICE_LOCATION_TYPE = "c"
const val SAFE_LOCATION_TYPE = "d"
const val SINGLE_SIG_LOCATION_TYPE = "f"
/**
 * Included in HW_LOCATION_TYPES, while UPGRADE_LOCATION_TYPE below is not.
 */
const val SIXTH_KEY_LOCATION_TYPE = "g"
const val UPGRADE_LOCATION_TYPE = "z"

const val SECURITY_QUESTIONS_COMPLETED = "security_questions_completed"
const val SECURITY_QUESTION_TEXT = "security_question_text"

const val CLIENT_SERVICES_BOOKING_URL = "http://contact.vault.example/meetings/advisor-one/meet-with-us"
const val PRIMARY = "primary"

const val BIO_INFO = "bio_info"
const val DEBIT_CARD_INFO = "debit_card_info"

// Buy BTC
const val LAST_CHOSEN_BUY_METHOD = "last_chosen_buy_method"
const val CANCELLED_BUY_BTC_ACH = "cancelled_buy_btc_ach"
const val SHOWN_BUY_BTC_OPTIONS = "shown_buy_btc_options"
const val ENTERED_FIAT_AMOUNT = "entered_fiat_amount"
const val QUOTE = "quote"
const val IDEMPOTENCY_TOKEN = "idempotency_token"
const val SHOWN_WELCOME = "shown_welcome"

// ACH documents
const val ACH_DOCUMENT_TYPE = "ach_document_type"
const val ACH_DOCUMENT_SUBTYPE = "ach_document_subtype"
const val ACH_FIELD = "ach_field"
const val ACH_FIELD_TYPE = "ach_field_type"

const val IS_USER_FIRST_LOGIN_POST_REGISTER = "is_user_first_login_post_register"
const val CLEAR_CACHE_ON_LOGOUT = "clear_cache_on_logout"

const val BOOK_HARDWARE_SETUP_CALL_URL =
        "https://contact.vault.example/meetings/client-service/hardware-wallet-setup-call"

const val IS_SINGLE_KEY = "is_single_key"
const val KEY_OBJ = "key_obj"
const val DERIVATION_PATH = "derivation_path"

const val COIN_TYPE = "coin_type"
const val IS_VERIFY = "is_verify"

const val KEY_STATUS = "key_status"

const val KEYSET_LABEL = "keyset_label"

const val IS_2HW_SETUP = "is_2hw_setup"

// Display testnet accounts for testing/debugging purposes
const val DISPLAY_TESTNET = "display_testnet"
const val DONT_SHOW_TESTNET_SETTING_WARNING = "dont_show_testnet_setting_warning"


const val DESTINATION_AMOUNT = "destination_amount"

// QR Locked Accounts
const val MESSAGE = "message"
const val TRANSFER = "transfer"
const val SEED_PHRASE = "seed_phrase"
const val SIG_DATA = "sig_data"

// Offline mode
const val OFFLINE_MODE = "offline_mode"

const val CAN_EDIT = "can_edit"

const val SIGNING_USER_ID = "signing_user_id"
const val SIGNING_USER_EMAIL = "signing_user_email"

const val ASSIGN_ONLY = "assign_only"

const val DEVICE_GROUP = "device_group"
const val WALLET_GROUP = "wallet_group"

const val LOCATIONS_ALREADY_SIGNED = "locations_already_signed"

const val SIG_ID = "sig_id"

const val DEVICE_GROUP_ID = "device_group_id"
const val WALLET_GROUP_ID = "wallet_group_id"

const val PICTURE_FILE_PATH = "picture_file_path"


const val DEVICE_ID = "device_id"
/**
 * Kept as text. Ordered character by character, "3.9.0" comes after "3.13.0", so any ordering
 * check needs the parts parsed as numbers.
 */
const val CURRENT_ALERT_VERSION = "3.13.0"
const val ENCRYPTED_KEYS_PREF_NAME = "encrypted_keys"

const val TOTAL = "total"

// Subscription
const val PRICE = "price"
const val SUBTITLE = "subtitle"
const val DESCRIPTION = "description"

const val DEVICE_GROUP_PERMISSION = "device_group_permission"

const val HAS_BEEN_UPGRADED = "has_been_upgraded"

// Alerts
const val LINK = "link"

// QR Backup
const val DEVICE_COMPROMISE_QUEUE = "device_compromise_queue"
const val URL = "url"
const val DEVICE_TYPE = "device_type"

const val AMOUNT = "amount"

const val BUY_FREQUENCY = "buy_frequency"

/**
 * Both stored texts say "set_up" while the names say "SETUP"; match the texts exactly when reading
 * values back.
 */
const val SETUP_REMINDER_DATE = "set_up_reminder_date"
const val SHOULD_SHOW_SETUP_REMINDER = "set_up_reminder"
const val FUND_REMINDER_DATE = "fund_reminder_date"
const val SHOULD_SHOW_FUNDING_REMINDER = "funding_reminder"

// Transaction status
const val TX_ID = "tx_id"
const val TRANSACTION = "transaction"

// Wallet
const val SHOULD_DISPLAY_INACTIVE_SUBACCOUNTS = "should_display_inactive_subaccounts"


const val ETH_BASIC_LABEL = "Eth Basic Multisig"
/**
 * Deprecated, yet still compiled in; references produce a warning rather than an error.
 */
@Deprecated(message = "not used anymore")
const val SINGLE_KEY_LABEL = "Single Key"
const val PHONE_LABEL = "Phone"

const val SHOULD_SHOW_VAULT_TRANSFER_CTA = "should_show_vault_transfer_cta"

const val SHOWN_ACH_FINISH = "shown_ach_finish"
const val SHOWN_US_ONLY_BUY_BTC_INFO = "shown_us_only_buy_btc_info"

const val TITLE = "title"

const val REPO_UPDATE = "repo_update"

// Annual notifications
const val ANNUAL_RENEWAL_HELP_URL = "https://contact.vault.example/annual-renewal"
const val FAQ_URL = "https://support.vault.example/hc/en-us"

const val SHOW_CANCEL = "show_cancel"
const val LOGGING_ENABLED = "logging_enabled"
const val MARKETING_EMAILS = "marketing_emails"

const val BOOK_CALL_URL = "https://contact.vault.example/welcome-registration-0"

const val MOBILE_WALLET_SEED_PHRASE = "mobile_wallet_seed_phrase"
const val MOBILE_WALLET_SEED_PHRASE_ENCRYPTED = "mobile_wallet_seed_phrase_encrypted"

const val MSG_TO_SIGN = "msg_to_sign"

/**
 * Format template: String.format fills `%s` with one argument, the host name. Calling it with no
 * argument throws MissingFormatArgumentException, and using the constant without formatting leaves
 * a literal `%s` in the address.
 */
const val KEYMASTER_UPGRADE_URL = "https://%s/#plans"

const val MANUAL_FEE_RATE = "manual_fee_rate"

const val KEYSETUP_TYPE = "keysetup_type"

const val KEYSETUP_BASIC_MULTI_PROMPTED = "keysetup_basic_multi_prompted"

const val QR_CODE_BACKUP_HELP_URL = "https://support.vault.example/hc/en-us/articles/360054701151-QR-Code-Backups-for-Mobile-Key-and-Single-Key"

/**
 * The stored text shortens "RESOURCE" in the name to "res".
 */
const val LAYOUT_RESOURCE_ID = "layout_res_id"
const val KEY_ID = "key_id"
const val KEY_PATH_ACCOUNT = "key_path_account"

const val LOCATION_TYPE = "location_type"

const val HAS_SHOWN_IN_APP_TOUR = "has_shown_in_app_tour"

/**
 * A compile-time Boolean, so every `if` on it is settled at build time, and switching it needs a
 * rebuild of the code that reads it.
 */
const val SHOULD_SHOW_UPDATE_ALERT_FOR_CURRENT_VERSION = true
