/*
 * Supplies a new SupervisorJob on each call, for any place expecting a job factory function.
 */
package casa.keys.vault.data

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

private object SupervisorJobFactory: () -> CompletableJob {
    override operator fun invoke(): CompletableJob {
        return SupervisorJob()
    }
}
