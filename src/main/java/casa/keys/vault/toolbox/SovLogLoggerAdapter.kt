/*
 * Forwards SLF4J calls to a SovLog level, trace going to VERBOSE and each other level to its
 * namesake, and sends every overload of a level through the private log, which formats with
 * SLF4J's MessageFormatter. MarkerIgnoringBase drops markers. Each isXEnabled check reports only
 * whether the factory has a SovLog right now, not the SovLog's own level.
 */
package casa.keys.vault.toolbox

import casa.keys.sovlogs.SovLog
import org.slf4j.helpers.MarkerIgnoringBase
import org.slf4j.helpers.MessageFormatter

/**
 * SLF4J logger that writes "tag: message" to the [SovLog] of its [factory]; nothing is written
 * while the factory has none. The SovLog itself keeps errors and writes files only when enabled.
 */
class SovLogLoggerAdapter(private val tag: String, private val factory: SovLogLoggerFactory) : MarkerIgnoringBase() {

    /**
     * The tag is both the logger name and the prefix of each written line.
     */
    override fun getName(): String = tag

    /**
     * Reads factory.sovLog on every call, so a SovLog set on the factory after this adapter was
     * created takes effect at once.
     */
    private fun enabled() = factory.sovLog != null

    private fun log(level: SovLog.LogLevel, format: String?, vararg args: Any?) {
        // Reading sovLog once into a local keeps the check and the write on the same instance even
        // if the factory's value changes meanwhile.
        val sovLog = factory.sovLog ?: return
        // Fills {} placeholders in order: with tag "Sync", warn("retry {} of {}", 2, 3) becomes
        // "retry 2 of 3" and is written as "Sync: retry 2 of 3".
        val tuple = MessageFormatter.arrayFormat(format, args)
        // A throwable, given last or alone, is appended with its stack trace.
        val message = tuple.throwable?.let { "${tuple.message}\n${it.stackTraceToString()}" } ?: tuple.message
        sovLog.log(level, "$tag: $message")
    }

    override fun isTraceEnabled() = enabled()
    override fun trace(msg: String?) = log(SovLog.LogLevel.VERBOSE, msg)
    override fun trace(format: String?, arg: Any?) = log(SovLog.LogLevel.VERBOSE, format, arg)
    override fun trace(format: String?, arg1: Any?, arg2: Any?) = log(SovLog.LogLevel.VERBOSE, format, arg1, arg2)
    /**
     * The spread operator passes the arguments one by one; without it the whole array would be a
     * single argument filling the first placeholder.
     */
    override fun trace(format: String?, vararg arguments: Any?) = log(SovLog.LogLevel.VERBOSE, format, *arguments)
    override fun trace(msg: String?, t: Throwable?) = log(SovLog.LogLevel.VERBOSE, msg, t)

    override fun isDebugEnabled() = enabled()
    override fun debug(msg: String?) = log(SovLog.LogLevel.DEBUG, msg)
    override fun debug(format: String?, arg: Any?) = log(SovLog.LogLevel.DEBUG, format, arg)
    override fun debug(format: String?, arg1: Any?, arg2: Any?) = log(SovLog.LogLevel.DEBUG, format, arg1, arg2)
    override fun debug(format: String?, vararg arguments: Any?) = log(SovLog.LogLevel.DEBUG, format, *arguments)
    override fun debug(msg: String?, t: Throwable?) = log(SovLog.LogLevel.DEBUG, msg, t)

    override fun isInfoEnabled() = enabled()
    override fun info(msg: String?) = log(SovLog.LogLevel.INFO, msg)
    override fun info(format: String?, arg: Any?) = log(SovLog.LogLevel.INFO, format, arg)
    override fun info(format: String?, arg1: Any?, arg2: Any?) = log(SovLog.LogLevel.INFO, format, arg1, arg2)
    override fun info(format: String?, vararg arguments: Any?) = log(SovLog.LogLevel.INFO, format, *arguments)
    override fun info(msg: String?, t: Throwable?) = log(SovLog.LogLevel.INFO, msg, t)

    override fun isWarnEnabled() = enabled()
    override fun warn(msg: String?) = log(SovLog.LogLevel.WARN, msg)
    override fun warn(format: String?, arg: Any?) = log(SovLog.LogLevel.WARN, format, arg)
    override fun warn(format: String?, arg1: Any?, arg2: Any?) = log(SovLog.LogLevel.WARN, format, arg1, arg2)
    override fun warn(format: String?, vararg arguments: Any?) = log(SovLog.LogLevel.WARN, format, *arguments)
    override fun warn(msg: String?, t: Throwable?) = log(SovLog.LogLevel.WARN, msg, t)

    override fun isErrorEnabled() = enabled()
    override fun error(msg: String?) = log(SovLog.LogLevel.ERROR, msg)
    override fun error(format: String?, arg: Any?) = log(SovLog.LogLevel.ERROR, format, arg)
    override fun error(format: String?, arg1: Any?, arg2: Any?) = log(SovLog.LogLevel.ERROR, format, arg1, arg2)
    override fun error(format: String?, vararg arguments: Any?) = log(SovLog.LogLevel.ERROR, format, *arguments)
    override fun error(msg: String?, t: Throwable?) = log(SovLog.LogLevel.ERROR, msg, t)
}
