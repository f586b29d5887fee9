package casa.keys.vault.data

import casa.keys.vault.Repository

@Suppress("FunctionName")
internal fun ProductionRepository.notifyNetworkError(onFailure: (Exception) -> Unit,
                                                     responseCode: Int, bodyString: String) {
    // This runs on the caller's thread; nothing is posted to Main.
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
