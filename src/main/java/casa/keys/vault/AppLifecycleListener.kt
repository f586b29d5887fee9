/*
 * Watches the app's lifecycle, with work done when the app comes to the foreground and when it
 * goes to the background. On start it dispatches a foreground action. It then asks the server for
 * its status and restarts into the upgrade screen if this client is too old or the server rejects
 * it. In a main-thread coroutine it refetches the logged-in user. If the user changed, it
 * dispatches the old user, saves the new one, handles a tier change, checks account expiration and
 * tags Datadog with the user id. On stop it clears any temporary reveal of hidden assets.
 */
package casa.keys.vault

import android.content.Context
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import casa.keys.vault.activity.UpgradeRequiredActivity
import casa.keys.vault.device.WorkManagerJobScheduler
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.AppMovedToForegroundAction
import casa.keys.vault.redux.impl.action.UpdateHiddenAssetsPeakAction
import casa.keys.vault.redux.impl.action.UserUpdateOutsideAppAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.util.appState
import com.datadog.android.Datadog
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AppLifecycleListener(
    val context: Context,
    val repository: Repository,
    val appState: AppState,
    val parser: Parser,
    val accountExpirationLogic: AccountExpirationLogic,
    val jobScheduler: WorkManagerJobScheduler
) : LifecycleObserver {
    /** The [CoroutineScope] tied to this [AppLifecycleListener]. Can be cancelled through [supervisorJob]. */
    val coroutineScope: CoroutineScope by lazy {
        // Reading this scope creates supervisorJob on first use, so every coroutine launched here
        // is a child of that one job.
        CoroutineScope(Dispatchers.Main + supervisorJob)
    }

    /** The [Job] of [coroutineScope]. Used to control scope instance. */
    val supervisorJob: CompletableJob by lazy {
        // A SupervisorJob keeps one failed child from cancelling the scope or its other children.
        SupervisorJob()
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(AppLifecycleListener::class.java)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        logger.debug("onMoveToForeground")

        Dispatcher.instance?.dispatch(AppMovedToForegroundAction())

        repository.getServerStatus({ serverStatus ->
            val minClientVersion = serverStatus.minimumAppVersion

            // The fixed string is this client's version, compared against the server's minimum;
            // true sends the user to the upgrade screen.
            val below = isBelowMinClientVersion("4.0.1", minClientVersion)
            logger.debug("is below min client version: $below")

            if (below) {
                showUpgradeScreen()
            }
        }, { throwable ->
            logger.error(throwable.message, throwable)

            // Only a NetworkError with HTTP 400 whose body contains "Unsupported Client Version",
            // ignoring case, triggers the upgrade screen; any other failure is only logged.
            if (throwable is Repository.NetworkError) {
                if (throwable.code == 400) {
                    if (throwable.body.contains("Unsupported Client Version", true)) {
                        logger.error("moving to upgrade required")
                        showUpgradeScreen()
                    }
                }
            }
        })

        coroutineScope.launch {
            try {
                val state = Dispatcher.instance?.appState
                val composite = state?.composite()
                val isLoggedIn = composite?.appStatusComposite?.isLoggedIn()

                // A missing dispatcher or state yields null, which is treated the same as logged
                // out.
                if (isLoggedIn != true) {
                    logger.info("not logged in, not getting user to detect user update")
                    return@launch
                }

                val upToDateUser = repository.getUser()
                val oldUser = appState.user

                logger.debug("updated user: $upToDateUser")
                logger.debug("old user:     $oldUser")

                // The comparison uses User's equals, so what counts as a change depends on how
                // User defines equality.
                if (upToDateUser != oldUser) {
                    logger.info("user object has changed")
                    logger.debug("persisting updated user")

                    @Suppress("DEPRECATION")
                    oldUser?.let { Dispatcher.instance?.dispatchSync(UserUpdateOutsideAppAction(it)) }

                    repository.save("user_json", parser.serialize(upToDateUser))

                    // With no old user the check compares null to the new tier, so a first-seen
                    // user counts as a tier change unless its tier is also null.
                    val userTierChanged = oldUser?.tier != upToDateUser.tier
                    if (userTierChanged) {
                        logger.debug("user tier has changed. reshowing welcome.")
                        repository.remove("shown_welcome")

                        if (upToDateUser.isKeyshieldTier()) {
                            logger.debug("user tier supports keyshield. scheduling keyshield setup reminder.")
                            jobScheduler.scheduleKeyshieldSetupReminderJob()
                        }
                    }
                } else {
                    logger.debug("user object has not changed")
                }

                // Runs whether or not the user changed, but is skipped when not logged in or when
                // an earlier step throws.
                accountExpirationLogic.checkForNotificationNeeded()

                Datadog.setUserInfo(upToDateUser.id)
            } catch (t: Exception) {
                // Exceptions from the fetch, save or dispatches are logged and swallowed, so the
                // coroutine ends without failing the scope.
                logger.error(t.safeMessage, t)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        val tempUnHiddenDeviceGroupId: String? = Dispatcher.instance?.appState?.tempUnHiddenDeviceGroupId
        // A non-null id means a device group's hidden assets were temporarily revealed;
        // dispatching null ends that reveal when the app leaves the foreground.
        if (tempUnHiddenDeviceGroupId != null) {
            // Clear up hidden assets peak if it was set
            Dispatcher.instance?.dispatch(UpdateHiddenAssetsPeakAction(null))
        }
    }

    private fun showUpgradeScreen() {
        val restartIntent = Intent(context, UpgradeRequiredActivity::class.java)
        // makeRestartActivityTask starts UpgradeRequiredActivity as the root of a fresh task,
        // clearing the existing one, so the user cannot go back into the app.
        val intent = Intent.makeRestartActivityTask(restartIntent.component)
        context.startActivity(intent)
    }
}
