/*
 * Logs app lifecycle events and saves should_show_lock_screen as true through the repository. Once
 * registered as a Lifecycle observer, every ON_START and every ON_STOP sets that flag again. The
 * flag is therefore true after any stop or start, whatever value was saved before.
 */
package casa.keys.vault

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import org.slf4j.LoggerFactory

class LockScreenLifecycleListener(
  val application: Application,
  val repository: Repository
) : LifecycleObserver {
  companion object {
    private val logger = LoggerFactory.getLogger(LockScreenLifecycleListener::class.java)
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_CREATE)
  fun onAppCreate() {
    logger.debug("onAppCreate")
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
  fun onStart() {
    logger.debug("onAppStart")
    repository.save("should_show_lock_screen", true)
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
  fun onAppStop() {
    logger.debug("onAppStop")
    repository.save("should_show_lock_screen", true)
  }

}
