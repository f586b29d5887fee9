/*
 * Creates an SLF4J logger named after the TransactionComposite class when invoked.
 */
package casa.keys.vault.redux.impl.composite

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal object TransactionCompositeLoggerFactory : Function0<Logger> {
    override fun invoke(): Logger = LoggerFactory.getLogger(TransactionComposite::class.java)
}
