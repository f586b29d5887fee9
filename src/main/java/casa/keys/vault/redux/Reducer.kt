/*
 * Reducer contract: reduces says whether a reducer handles an action for a state that may be null,
 * and reduce returns a new state and a follow-up action.
 */
package casa.keys.vault.redux

import java.io.UnsupportedEncodingException
import java.net.URISyntaxException

abstract class Reducer {

    @Throws(UnsupportedEncodingException::class, URISyntaxException::class)
    abstract suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState?, Action?>
    abstract fun reduces(action: Action, reduxState: ReduxState?): Boolean

    companion object {
        /**
         * Declared to return Nothing, so it can end an expression that has no result.
         */
        fun throwIllegalStateException(action: Action, reduxState: ReduxState?): Nothing =
            throw IllegalStateException("can't handle $action with $reduxState")
    }

}
