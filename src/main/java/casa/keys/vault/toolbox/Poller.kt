/*
 * Runs a subclass's suspend pollAction repeatedly on the IO dispatcher, pausing pollingSeconds
 * between runs, until stop() is requested. start() and stop() share the isPolling and stopCalled
 * flags under a lock on the instance, so a second start() while a loop runs only logs an error.
 * stop() only sets a flag; the loop sees it after its current action and delay, then resets its
 * state so start() can run again.
 */
package casa.keys.vault.toolbox

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger

abstract class Poller(val pollingSeconds: Int) {
    val supervisorJob: CompletableJob by lazy { SupervisorJob() }
    val coroutineScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main + supervisorJob) }
    private var isPolling = false
    private var pollCount = 0
    private var stopCalled = false

    abstract var logger: Logger
    abstract suspend fun pollAction()

    fun start() {
        synchronized(this) {
            if (!isPolling) {
                isPolling = true
                logger.debug("starting")
                coroutineScope.launch(Dispatchers.IO) {
                    // Checked once per iteration, so with pollingSeconds = 5 a stop can take
                    // effect up to five seconds after the last pollAction finishes.
                    while (!this@Poller.stopCalled) {
                        logger.debug("updating devices, poll count = $pollCount")
                        ++pollCount
                        pollAction()
                        logger.debug("waiting ${pollingSeconds}s")
                        delay(TimeUnit.SECONDS.toMillis(pollingSeconds.toLong()))
                    }
                    logger.debug("stopping")
                    // Resetting under the lock means a racing start() sees either isPolling still
                    // true and is refused, or a fully reset poller.
                    synchronized(this@Poller) {
                        stopCalled = false
                        isPolling = false
                        pollCount = 0
                    }
                }
            } else {
                logger.error("start() called but was already polling", Throwable())
            }
        }
    }

    /**
     * Does nothing when no loop runs, so a stray stop() cannot leave stopCalled set and end the
     * next start() at once.
     */
    fun stop() {
        synchronized(this) {
            if (isPolling) {
                stopCalled = true
            }
        }
    }
}
