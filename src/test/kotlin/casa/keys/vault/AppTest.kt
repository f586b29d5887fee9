package casa.keys.vault

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.redux.impl.action.RegisterAccountAction
import java.time.Duration
import kotlinx.coroutines.awaitCancellation
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** Runs the app as it starts on a device, against the stand-in server (the Application starts after the server). */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val server get() = StandInHosts.server

    @Before
    fun startServerAndStopEndlessAnimations() {
        StandInHosts.server
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(EndlessAnimationsWait) }
        ViewRootForTest.onViewCreatedCallback = { composeRoots += it }
    }

    /**
     * CameraX starts once a process, with the cameras the system has then, and Robolectric's tests share the process:
     * stopped after each test (its screens unbound), it starts again for the next test's camera screen with that test's cameras.
     */
    @After
    fun stopCameraX() {
        val stopped = ProcessCameraProvider.shutdown()
        if (!stopped.isDone) settle { stopped.isDone }
    }

    /** The Compose roots the app has made (its screens' and dialogs' content), as Compose's own test environment tracks them. */
    private val composeRoots = mutableListOf<ViewRootForTest>()

    /** The app's endless animations (spinners, Lottie) wait, as they do under Compose's own test rule. */
    private object EndlessAnimationsWait : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }

    /** Runs the main looper, frames included, while the app's background work goes on, until [done] holds. */
    protected fun settle(timeoutMs: Long = 15_000, done: () -> Boolean = NEVER) {
        val end = System.currentTimeMillis() + timeoutMs
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            looper.idleFor(Duration.ofMillis(50))
            // Robolectric draws nothing, and a Compose root measures and lays out its content as it draws: as under Compose's
            // own test environment, a root waiting for that pass is given a layout pass, which the next frame runs.
            if (composeRoots.filter { it.view.isAttachedToWindow && it.hasPendingMeasureOrLayout }.onEach { it.view.requestLayout() }.isNotEmpty())
                looper.idleFor(Duration.ofMillis(20))
            if (done()) return
            if (System.currentTimeMillis() > end) {
                assertTrue("timed out", done === NEVER)
                return
            }
            Thread.sleep(5)
        }
    }

    /** Lets the app run for a while (for screens that only change what they show). */
    protected fun settleFor(ms: Long) = settle(ms, NEVER)

    protected val resumed: Activity
        get() {
            var activity: Activity? = null
            InstrumentationRegistry.getInstrumentation().runOnMainSync {
                activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).firstOrNull()
            }
            return activity!!
        }

    protected inline fun <reified A : Activity> launch(intent: Intent? = null): A {
        val scenario = if (intent == null) ActivityScenario.launch(A::class.java) else ActivityScenario.launch<A>(intent)
        var activity: A? = null
        scenario.onActivity { activity = it }
        return activity!!
    }

    /** Starts, as the system would, the activity [from] asked for last; fails if it asked for another kind. */
    protected inline fun <reified A : Activity> follow(from: Activity): A {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("started ${intent?.component?.className}", intent?.component?.className == A::class.java.name)
        return launch(intent)
    }

    /** The app's dispatcher (this makes the Application, if no screen has made it yet). */
    protected val dispatcher: Dispatcher
        get() = ApplicationProvider.getApplicationContext<Application>().let { it.dependencySupplier.supply(it, Dispatcher::class.java) }

    /** Dispatches [action] through the app's store and waits until it is done. */
    protected fun <T : Action> dispatched(action: T): T {
        dispatcher.dispatch(action)
        settle { action.isDone }
        return action
    }

    /** Dispatches [action] and fails unless it succeeds. */
    protected fun <T : Action> succeeded(action: T): T = dispatched(action).also {
        assertTrue("$action: ${(it.state as? Action.State.Finished.Failure)?.e}", it.isSuccess)
    }

    /** A user who signed up through the app and is logged in, as after the sign-up screens. */
    protected fun loggedIn(email: String = "user${System.nanoTime()}@example.com", password: String = PASSWORD): String {
        succeeded(RegisterAccountAction("Ada", email, password, "token"))
        succeeded(LoginAction(email, password, false, "4.0.1", null))
        return email
    }

    companion object {
        const val PASSWORD = "Vq8#tL2!pZ9@wR4%kM7"
        val NEVER: () -> Boolean = { false }
    }
}
