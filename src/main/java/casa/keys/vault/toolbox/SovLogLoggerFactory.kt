package casa.keys.vault.toolbox

import casa.keys.sovlogs.SovLog
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.ILoggerFactory
import org.slf4j.Logger

class SovLogLoggerFactory : ILoggerFactory {
    var sovLog: SovLog? = null
    private val loggerMap: ConcurrentHashMap<String, Logger> = ConcurrentHashMap()
    override fun getLogger(tag: String): Logger {
        val simpleLoggerAdapter = loggerMap[tag]
        return if (simpleLoggerAdapter == null) {
            val newInstance = SovLogLoggerAdapter(tag, this)
            // putIfAbsent keeps any adapter another thread stored since the lookup and returns that
            // earlier one; otherwise the new adapter is returned.
            loggerMap.putIfAbsent(tag, newInstance) ?: newInstance
        } else {
            simpleLoggerAdapter
        }
    }
}
