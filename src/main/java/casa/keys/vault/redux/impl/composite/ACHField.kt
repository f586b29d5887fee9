/*
 * Ten fields, each tying an enum constant to an apiString that equals the constant's name with a
 * lowercase first letter; that string is written out for each constant, not derived from the name.
 */
package casa.keys.vault.redux.impl.composite

enum class ACHField(val apiString: String) {
    IndividualLegalName("individualLegalName"),
    IndividualCellphoneNumber("individualCellphoneNumber"),
    IndividualEmail("individualEmail"),
    IndividualResidenceAddress("individualResidenceAddress"),
    IndividualGovernmentId("individualGovernmentId"),
    IndividualDateOfBirth("individualDateOfBirth"),
    IndividualSsn("individualSsn"),
    IndividualSourceOfFunds("individualSourceOfFunds"),
    IndividualProofOfAddress("individualProofOfAddress"),
    IndividualAchAuthorizationForm("individualAchAuthorizationForm")
}
