// Stand-in for com.github.browep:dsdi (DependencySupplier), not served by any registry: fills @Inject fields from supply().
package com.github.browep.dsdi

import java.lang.reflect.Modifier
import javax.inject.Inject

abstract class DependencySupplier {

    abstract fun <T : Any> supply(injectee: Any?, injectionClass: Class<T>?): T

    /** Sets every @Inject field of [injectee], in its class and all its superclasses, to what [supply] gives for the field's type. */
    @Suppress("UNCHECKED_CAST")
    fun inject(injectee: Any) {
        var type: Class<*>? = injectee.javaClass
        while (type != null && type != Any::class.java) {
            for (field in type.declaredFields) {
                if (field.isAnnotationPresent(Inject::class.java) && !Modifier.isStatic(field.modifiers)) {
                    field.isAccessible = true
                    field.set(injectee, supply(injectee, field.type as Class<Any>))
                }
            }
            type = type.superclass
        }
    }

    /** Implemented by the Application, which injects through its supplier. */
    interface CanInject {
        fun inject(injectee: Any)
    }

    /** Marks a class that has @Inject fields. */
    @Target(AnnotationTarget.CLASS)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class HasInjectees
}
