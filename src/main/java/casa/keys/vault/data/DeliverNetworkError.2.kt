package casa.keys.vault.data

import casa.keys.vault.Repository

suspend fun deliverNetworkError(onFailure:(e:Exception)->Unit, responseCode:Int, bodyString:String) {
    // onFailure runs on the caller's context here; nothing is posted to Main.
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
