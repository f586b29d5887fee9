/*
 * Authenticated action carrying a single non-null marketing-emails consent flag.
 */
package casa.keys.vault.redux.impl.action

data class PutUserCommunicationPreferencesAction(
    val acceptedMarketingEmails: Boolean
) : VaultAuthenticatedAction()
