package casa.keys.vault.data

private fun HttpClient.deliverSuccess(onSuccess: (Any?) -> Unit, respObj: Any?) {
    // Runs on the current thread. Nothing here posts to the main thread.
    onSuccess.invoke(respObj)
}
