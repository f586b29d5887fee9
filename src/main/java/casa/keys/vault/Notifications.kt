/*
 * Shows expiration, Key Shield funding and setup notifications, plus a generic one with a
 * caller-given title and body.
 */
package casa.keys.vault

import casa.keys.vault.logic.AccountExpirationLogic

interface Notifications {
  fun showExpirationNotification(accountExpirationState: AccountExpirationLogic.AccountExpirationState)
  fun showKeyshieldFundingNotification()
  fun showKeyshieldSetupNotification()
  fun genericExpirationShow(title: String, body: String)
}
