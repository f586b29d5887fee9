/*
 * Wraps a SendWyrePersonalDetailsModel in a plain, non-data Action class.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.SendWyrePersonalDetailsModel
import casa.keys.vault.redux.Action

class SendWyrePersonalDetailsUpdateAction(val personalDetailsModel: SendWyrePersonalDetailsModel) : Action()
