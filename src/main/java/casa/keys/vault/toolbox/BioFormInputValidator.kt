package casa.keys.vault.toolbox

import casa.keys.vault.emailIsValid
import casa.keys.vault.model.sendwyre.SendWyreBioInfo

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

import kotlin.text.Regex

class BioFormInputValidator {

    enum class Issue {
        EMPTY, MISSING_COUNTRY_CODE, MALFORMED, INVALID, TOO_SHORT, NOT_SUPPORTED
    }

    enum class Input {
        FIRST_NAME, LAST_NAME, EMAIL, ADDRESS1, ADDRESS2, ADDRESS_CITY, ADDRESS_STATE, POSTAL_CODE, COUNTRY, PHONE
    }

    companion object {

        val phoneNumberUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

        /**
         * Creates the list on first use, so only inputs that actually have issues appear as keys
         * in the result.
         */
        fun MutableMap<Input, MutableList<Issue>>.existingOrNewList(input: Input): MutableList<Issue> {
            if (this[input] == null) {
                this[input] = mutableListOf()
            }
            return this[input]!!
        }

        /**
         * Exactly two ASCII letters in either case, e.g. "us" or "US".
         */
        private val COUNTRY_CODE_REGEX = Regex("^[a-zA-Z]{2}$")
        /**
         * Matches every non-digit; stripping these leaves only the digits to count.
         */
        val PHONE_LENGTH_REGEX = Regex("[^0-9]")
        /**
         * Five digits with an optional four-digit suffix: "12345" or "12345-6789".
         */
        private val US_POSTAL_CODE_REGEX = Regex("^[0-9]{5}(?:-[0-9]{4})?\$")
        /**
         * Entries are upper case; the state is upper-cased before lookup.
         */
        val SUPPORTED_US_STATE_CODES = listOf(
                "AL", // Alabama
                "AK", // Alaska
                "AS", // American Samoa
                "AZ", // Arizona
                "AR", // Arkansas
                "CA", // California
                "CO", // Colorado
                "DE", // Delaware
                "DC", // District of Columbia
                "FM", // Federated States of Micronesia
                "FL", // Florida
                "GA", // Georgia
                "GU", // Guam
                "ID", // Idaho
                "IL", // Illinois
                "IN", // Indiana
                "IA", // Iowa
                "KS", // Kansas
                "KY", // Kentucky
                "LA", // Louisiana
                "ME", // Maine
                "MH", // Marshall Islands
                "MD", // Maryland
                "MA", // Massachusetts
                "MI", // Michigan
                "MN", // Minnesota
                "MS", // Mississippi
                "MO", // Missouri
                "MT", // Montana
                "NE", // Nebraska
                "NV", // Nevada
                "NJ", // New Jersey
                "NM", // New Mexico
                "NC", // North Carolina
                "ND", // North Dakota
                "MP", // Northern Mariana Islands
                "OH", // Ohio
                "OK", // Oklahoma
                "OR", // Oregon
                "PW", // Palau
                "PA", // Pennsylvania
                "PR", // Puerto Rico
                "RI", // Rhode Island
                "SC", // South Carolina
                "SD", // South Dakota
                "TN", // Tennessee
                "UT", // Utah
                "VI", // Virgin Islands
                "WA", // Washington
                "WV", // West Virginia
                "WI", // Wisconsin
                "WY"  // Wyoming
        )
        /**
         * Lookups against this list are case-sensitive, so "us" is not found and is reported as
         * NOT_SUPPORTED.
         */
        val SUPPORTED_COUNTRY_CODES = listOf(
                "US", // United States of America
                "AU", // Australia
                "AT", // Austria
                "BE", // Belgium
                "CA", // Canada
                "CZ", // Czech Republic
                "DK", // Denmark
                "EE", // Estonia
                "FI", // Finland
                "FR", // France
                "DE", // Germany
                "GR", // Greece
                "HK", // Hong Kong
                "IE", // Ireland
                "IT", // Italy
                "LV", // Latvia
                "LT", // Lithuania
                "LU", // Luxembourg
                "MX", // Mexico
                "NL", // Netherlands
                "NZ", // New Zealand
                "NO", // Norway
                "PL", // Poland
                "PT", // Portugal
                "SK", // Slovakia
                "SI", // Slovenia
                "ES", // Spain
                "SE", // Sweden
                "CH"  // Switzerland
        )

        /**
         * Validates the bio info fields.
         *
         * Results are a map of Input to the Issues found for it.
         */
        fun validate(bioInfo: SendWyreBioInfo): Map<Input, List<Issue>> {
            // An empty result means every check passed. ADDRESS2 is never checked.
            val validationIssues = mutableMapOf<Input, MutableList<Issue>>()

            // Names
            if (bioInfo.firstName.isBlank()) {
                validationIssues.existingOrNewList(Input.FIRST_NAME).add(Issue.EMPTY)
            }
            if (bioInfo.lastName.isBlank()) {
                validationIssues.existingOrNewList(Input.LAST_NAME).add(Issue.EMPTY)
            }

            // Email
            if (bioInfo.email.isBlank()) {
                validationIssues.existingOrNewList(Input.EMAIL).add(Issue.EMPTY)
            } else {
                if (!emailIsValid(bioInfo.email)) {
                    validationIssues.existingOrNewList(Input.EMAIL).add(Issue.MALFORMED)
                }
            }

            // Address
            if (bioInfo.addressStreet1.isBlank()) {
                validationIssues.existingOrNewList(Input.ADDRESS1).add(Issue.EMPTY)
            }
            if (bioInfo.addressCity.isBlank()) {
                validationIssues.existingOrNewList(Input.ADDRESS_CITY).add(Issue.EMPTY)
            }
            if (bioInfo.addressPostalCode.isBlank()) {
                validationIssues.existingOrNewList(Input.POSTAL_CODE).add(Issue.EMPTY)
            }
            if (bioInfo.addressCountry.isBlank()) {
                validationIssues.existingOrNewList(Input.COUNTRY).add(Issue.EMPTY)
            } else {
                // State and postal code are checked only for the US. A blank US postal code gets
                // both EMPTY and INVALID.
                if (SUPPORTED_COUNTRY_CODES.contains(bioInfo.addressCountry)) {
                    when (bioInfo.addressCountry.uppercase()) {
                        "US" -> {
                            if (!SUPPORTED_US_STATE_CODES.contains(bioInfo.addressState.uppercase())) {
                                validationIssues.existingOrNewList(Input.ADDRESS_STATE).add(Issue.INVALID)
                            }
                            if (!bioInfo.addressPostalCode.matches(US_POSTAL_CODE_REGEX)) {
                                validationIssues.existingOrNewList(Input.POSTAL_CODE).add(Issue.INVALID)
                            }
                        }
                    }
                } else {
                    if (!bioInfo.addressCountry.matches(COUNTRY_CODE_REGEX)) {
                        validationIssues.existingOrNewList(Input.COUNTRY).add(Issue.MALFORMED)
                    } else if (!SUPPORTED_COUNTRY_CODES.contains(bioInfo.addressCountry)) {
                        validationIssues.existingOrNewList(Input.COUNTRY).add(Issue.NOT_SUPPORTED)
                    }
                }
            }

            // Phone number
            if (bioInfo.phone.isBlank()) {
                validationIssues.existingOrNewList(Input.PHONE).add(Issue.EMPTY)
            }
            // Only parse the phone when its region is a supported country
            if (SUPPORTED_COUNTRY_CODES.contains(bioInfo.addressCountry) && bioInfo.phone.isNotBlank()) {
                // An unparseable string makes parse throw NumberParseException, which is
                // reported as MALFORMED.
                val phoneNumber = try {
                    phoneNumberUtil.parse(bioInfo.phone, bioInfo.addressCountry)
                } catch (e: NumberParseException) {
                    null
                }

                if (phoneNumber == null || !phoneNumber.hasCountryCode()) {
                    validationIssues.existingOrNewList(Input.PHONE).add(Issue.MALFORMED)
                } else if (!phoneNumber.hasNationalNumber()) {
                    validationIssues.existingOrNewList(Input.PHONE).add(Issue.MALFORMED)
                } else {
                    // Count digits only
                    if (bioInfo.phone.replace(PHONE_LENGTH_REGEX, "").length <= 9) {
                        validationIssues.existingOrNewList(Input.PHONE).add(Issue.TOO_SHORT)
                    }
                }
            }

            return validationIssues
        }
    }
}
