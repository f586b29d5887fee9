package casa.keys.vault

import kotlin.reflect.KClass
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Common boilerplate for companion object members of classes that support logging.
 */
open class LoggerCompanion(clazz: KClass<*>) {
  /**
   * Lazy, so the logger is created on first use rather than when the companion loads.
   */
  val logger: Logger by lazy { LoggerFactory.getLogger(clazz.java) }
}
