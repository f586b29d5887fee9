package casa.keys.vault.data

/** Reports an exception fetching device groups to [onFailure]. */
class ReportDeviceGroupsException(
    private val onFailure: (Exception) -> Unit,
    private val e: Exception,
) {
    /**
     * Calls onFailure synchronously with the original exception, unwrapped.
     */
    fun run() = onFailure(e)
}
