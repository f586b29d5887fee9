package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

/** Action reporting the current internet connection state */
internal class InternetConnectionStateAction(val isConnected: Boolean) : Action()
