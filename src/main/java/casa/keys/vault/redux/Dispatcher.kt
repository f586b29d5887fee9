package casa.keys.vault.redux

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.sanitizedDebug
import casa.keys.vault.sanitizedError
import casa.keys.vault.safeMessage
import java.util.Observable
import java.util.Observer
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.suspendCancellableCoroutine
import org.joda.time.DateTimeUtils

class Dispatcher(var store: ReduxStore) : Observable() {

    var consumeCounter = 0
    var produceCounter = 0

    var reduxState: ReduxState? = null

    private val coroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    internal val storeChannel = MutableStateFlow<ReduxState>(CasaReduxState())

    private val notifyChannel = MutableStateFlow<Int?>(null)

    private val supervisorJob: CompletableJob by lazy { SupervisorJob() }

    internal val coroutineScope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.Default + supervisorJob)
    }
    private val highPriorityActionChannel = Channel<Action>()
    private val defaultActionChannel = Channel<Action>()
    private val reducers = mutableListOf<Reducer>()

    private suspend fun receive(): Action =
        select {
            highPriorityActionChannel.onReceive {
                logger.debug("HIGH: received action $it")
                it
            }
            defaultActionChannel.onReceive {
                logger.debug("DEFAULT: received action $it")
                it
            }
        }

    /**
     * Properties initialize in textual order, so this block must stay below the channel and flow
     * declarations it uses.
     */
    init {
        // The most recently constructed Dispatcher becomes the shared instance.
        instance = this
        // take actions from redux actions channel and actualy run them
        coroutineScope.launch(coroutineDispatcher) {
            // Actions run one at a time on the single-thread dispatcher, and each action finishes
            // its whole reduce chain before the next is received.
            while (true) {
                val action = receive()
                logger.debug("selected action: $action")
                handleAction(action)
            }
        }
        // consume app state from storeChannel and save it in store
        coroutineScope.launch(Dispatchers.IO) {
            // A StateFlow keeps only the latest value, so if persisting is slower than reducing,
            // intermediate states are skipped and only the newest one is stored.
            storeChannel.collect {
                val t = DateTimeUtils.currentTimeMillis()
                store.persist(it)
                logger.debug("state persist time: ${DateTimeUtils.currentTimeMillis() - t}ms")
            }
        }
        // run an observer callback after new app state was produced
        coroutineScope.launch(Dispatchers.Main) {
            notifyChannel.collect { event ->
                consumeCounter++
                logger.debug("consuming: $event, consumed: $consumeCounter, saved:${produceCounter - consumeCounter}")
                // Observable ignores notifyObservers unless setChanged was called first.
                setChanged()
                notifyObservers()
                clearChanged()
            }
        }
    }

    operator fun plusAssign(reducer: Reducer) {
        this.reducers += reducer
    }

    operator fun plusAssign(observer: Observer) {
        this.addObserver(observer)
    }

    operator fun minusAssign(observer: Observer) {
        this.deleteObserver(observer)
    }

    fun dispatchHighPriority(action: Action) {
        logger.debug("DISPATCHING: $action")
        // The channels are rendezvous channels, so send suspends until the loop receives.
        // Launching keeps callers from blocking, but separate dispatches are not guaranteed to
        // arrive in call order.
        coroutineScope.launch {
            highPriorityActionChannel.send(action)
        }
    }

    fun dispatch(action: Action) {
        logger.debug("DISPATCHING: $action")
        coroutineScope.launch {
            defaultActionChannel.send(action)
        }
    }

    // runs on the single background thread of the action loop so that action executions don't overlap
    suspend fun handleAction(action: Action) =
        supervisorScope {
            val start = DateTimeUtils.currentTimeMillis()
            logger.sanitizedDebug("starting: $action")
            try {
                // run a recursive reduce sequence
                // It can execute lots of side effects triggering a need
                // for a replacement of the reduceState object
                reduxState = reduce(reduxState, action)

                // set action status as finished:success if the action's execution hasn't already done so
                coroutineScope.launch(Dispatchers.Main) {
                    if (!action.state.isSet) {
                        action.state = Action.State.Finished.Success()
                    }
                }
                // notify dispatcher observers about the new app state
                dispatchNotify(action)

                logger.sanitizedDebug("time: ${DateTimeUtils.currentTimeMillis() - start}ms for $action")
                // emitting new app state that will be persisted by the store
                storeChannel.emit(reduxState ?: return@supervisorScope)
            } catch (e: Exception) {
                logger.sanitizedError(e.safeMessage, " ")
                // set action status as finished:failure with the exception
                coroutineScope.launch(Dispatchers.Main) {
                    action.state = Action.State.Finished.Failure(e)
                }
                // notify dispatcher observers about the execution fail
                dispatchNotify(action)
            }
        }

    internal suspend fun dispatchNotify(action: Action) {
        // The increasing counter makes each value distinct, so equal values are never dropped.
        // Values can still merge when Main is slow, and the logged "saved" count shows the gap.
        notifyChannel.emit(++produceCounter)
    }

    internal suspend fun reduce(state: ReduxState?, action: Action?): ReduxState? {
        // handle empty action (reducer may return null action after no more side effects are required)
        if (action == null) return state
        // Exactly one reducer must match. With zero or several matches, the chain stops and the
        // current state is kept.
        val matchingReducers = reducers.filter { it.reduces(action, state) }
        // no reducer can handle produced action
        if (matchingReducers.isEmpty()) {
            logger.sanitizedError("no reducers can handle $action, reducers: ${reducers.joinToString()}")
            return state
        }
        // more than one reducers can handle this action
        // that's a mistake, at most one reducer should trigger in this combination
        else if (matchingReducers.size > 1) {
            logger.sanitizedError("more than 1 reducer matched $action, ${matchingReducers.joinToString()}")
            return state
        } else {
            val reducer = matchingReducers.first()
            logger.sanitizedDebug("${reducer::class.simpleName}.reduce($action)")
            val result = reducer.reduce(state ?: ReduxState(), action)
            // Each reducer returns the next state and an optional follow-up action, and the chain
            // recurses until that action is null.
            return reduce(result.first, result.second)
        }
    }

    suspend fun dispatchSync(action: Action) =
        suspendCancellableCoroutine<Action> { continuation ->
            action.addObserver { t, _ ->
                if (t is Action && t.isDone) {
                    continuation.resume(t) { _ -> }
                }
            }
            dispatch(action)
        }

    fun dispatchAndObserve(action: Action, onUpdate: (Action) -> Unit) {
        // The observer stays registered, so onUpdate runs for every later change of the action.
        action.addObserver { _, _ ->
            onUpdate(action)
        }
        dispatch(action)
    }

    companion object : LoggerCompanion(Dispatcher::class) {
        var instance: Dispatcher? = null
    }
}
