package casa.keys.vault

import com.beust.klaxon.JsonObject
import java.io.InputStream
import kotlin.reflect.KClass

/**
 * deserialize returns Any? despite the class argument, so each result needs a cast and a null
 * check.
 */
interface Parser {
  /**
   * Deserialize method
   */
  fun deserialize(stream: InputStream, clazz: KClass<*>): Any?

  /**
   * Deserialize method
   */
  fun deserialize(string: String, clazz: KClass<*>): Any?

  /**
   * Deserialize into a JsonObject.
   */
  fun deserializeMap(string: String): JsonObject

  /**
   * Serialize method
   */
  fun serialize(obj: Any): String
}
