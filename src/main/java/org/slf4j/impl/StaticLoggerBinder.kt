package org.slf4j.impl

import casa.keys.vault.toolbox.SovLogLoggerFactory
import org.slf4j.ILoggerFactory
import org.slf4j.spi.LoggerFactoryBinder

/**
 * The app's SLF4J 1.7 binding: every logger comes from one [SovLogLoggerFactory], which writes to
 * the SovLog set on it.
 */
class StaticLoggerBinder private constructor() : LoggerFactoryBinder {
    private val factory = SovLogLoggerFactory()

    override fun getLoggerFactory(): ILoggerFactory = factory

    override fun getLoggerFactoryClassStr(): String = SovLogLoggerFactory::class.java.name

    companion object {
        /** The SLF4J API version this binding is compiled for; SLF4J reads it. */
        @JvmField
        var REQUESTED_API_VERSION = "1.6.99"

        private val SINGLETON = StaticLoggerBinder()

        @JvmStatic
        fun getSingleton() = SINGLETON
    }
}
