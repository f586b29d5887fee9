/*
 * Wraps one configured Klaxon instance to turn JSON text or streams into raw trees, into bound
 * objects of a requested class, or back into JSON text. Input goes from a stream or string through
 * a new low-level parser into a tree. deserialize(parsedObj, clazz) then binds that tree, element
 * by element for arrays and directly for objects. The nested converters share the instance so that
 * DateTime, BigInteger, BigDecimal and SendWyre profile fields are read and written in their own
 * forms, both when binding and when serializing.
 */
package casa.keys.vault.data

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Parser
import casa.keys.vault.safeMessage
import casa.keys.vault.model.sendwyre.ACHAddress
import casa.keys.vault.model.sendwyre.SendWyreAccount
import com.beust.klaxon.Converter
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import com.beust.klaxon.Klaxon
import com.beust.klaxon.KlaxonException
import org.joda.time.DateTime
import java.io.InputStream
import java.math.BigDecimal
import java.math.BigInteger
import kotlin.reflect.KClass

open class KlaxonParser : Parser {
    companion object : LoggerCompanion(KlaxonParser::class)

    /**
     * The converters are registered once here, and every parse and deserialize call below takes
     * its parser from this instance, so all of them see the same conversions.
     */
    val klaxon: Klaxon = Klaxon()
        .converter(DateTimeConverter())
        .converter(BigIntegerConverter())
        .converter(BigDecimalConverter())
        .converter(ProfileDataConverter())

    /**
     * Returns the raw tree (JsonObject, JsonArray or a primitive) with no class binding, and that
     * tree can be passed later to deserialize(parsedObj, clazz).
     */
    fun parse(stream: InputStream): Any? {
        val parser = klaxon.parser()
        return parser.parse(stream.reader())
    }
    fun parse(str: String): Any? {
        val parser = klaxon.parser()
        return parser.parse(str.byteInputStream())
    }

    /**
     * Strings are passed through unchanged rather than encoded as a quoted JSON string, so text
     * that is already JSON comes back untouched.
     */
    override fun serialize(obj: Any): String {
        return when(obj) {
            is String -> obj
            else -> klaxon.toJsonString(obj)
        }
    }

    override fun deserialize(stream: InputStream, clazz: KClass<*>): Any? {
        // Asking for Any returns at once with a new placeholder object, and the stream is never
        // read.
        if (clazz == Any::class) return Any()
        val parser = klaxon.parser()
        return deserialize(parser.parse(stream.reader()), clazz)
    }

    /**
     * The shape of the tree picks the branch, and anything that is not an array is cast to
     * JsonObject, so a top-level primitive or null fails that cast.
     */
    fun deserialize(parsedObj: Any?, clazz: KClass<*>): Any? {
        return if (clazz == Any::class) {
            val obj = Any()
            obj
        } else if (parsedObj is JsonArray<*>) {
            // For example, [{"a":1}, "x"] bound to a class Foo gives a list holding a Foo built
            // from the first element and whatever Foo's converter makes of "x".
            val collection = parsedObj.map { obj ->
                if (obj is JsonObject) {
                    klaxon.fromJsonObject(obj, clazz.java, clazz)
                } else if (obj != null) {
                    // Non-object elements go through the converter registered for the target class
                    val convertedObj =  klaxon.findConverterFromClass(clazz.java, null)
                        .fromJson(JsonValue(obj, null, null, klaxon))

                    // A converter that returns null stops the whole list with a
                    // NullPointerException here.
                    convertedObj!!
                } else {
                    throw KlaxonException("Couldn't convert $obj")
                }
            }
            collection
        } else {
            klaxon.fromJsonObject(parsedObj as JsonObject, clazz.java, clazz)
        }
    }

    /**
     * Parses straight to a JsonObject with no class binding, which suits callers that read keys by
     * hand.
     */
    override fun deserializeMap(string: String): JsonObject = string.byteInputStream().reader().buffered().let { s ->
        klaxon.parseJsonObject(s)
    }

    override fun deserialize(string: String, clazz: KClass<*>): Any? = deserialize(string.byteInputStream(), clazz)

    /** json is JSON text or a tree parse() made */
    inline fun <reified T : Any> deserialize(json: Any): T =
        (if (json is String) deserialize(json, T::class) else deserialize(json as Any?, T::class)) as T

    class DateTimeConverter: Converter {
        override fun canConvert(cls: Class<*>) = cls == DateTime::class.java

        override fun fromJson(jv: JsonValue) =
            when {
                // Whole numbers are taken as epoch milliseconds, so 1000 becomes one second after
                // the epoch.
                jv.type == Int::class.java -> DateTime(jv.int!!.toLong())
                jv.type == Long::class.java -> DateTime(jv.longValue!!)
                // Strings go to DateTime.parse, which expects ISO-8601 text.
                jv.string != null -> DateTime.parse(jv.string)
                else -> null
            }

        /**
         * DateTime.toString gives ISO text, and quoting it lets the value read back through the
         * string branch of fromJson.
         */
        override fun toJson(value: Any) = "\"" + value + "\""
    }
    class BigIntegerConverter: Converter {
        override fun canConvert(cls: Class<*>) = cls == BigInteger::class.java

        override fun fromJson(jv: JsonValue): Any? {
            // Tries int, then long, then string, so a value too big for a long can still arrive as
            // a quoted string such as "123456789012345678901". Fractional numbers give null.
            val value: BigInteger? =  jv.int?.let {
                BigInteger.valueOf(it.toLong())
            } ?: jv.longValue?.let {
                BigInteger.valueOf(it)
            } ?: jv.string?.let {
                BigInteger(it)
            }

            return value
        }

        /**
         * Written as a bare JSON number with no quotes.
         */
        override fun toJson(value: Any): String {
            return value.toString()
        }
    }
    class BigDecimalConverter : Converter {
        override fun canConvert(cls: Class<*>) = cls == BigDecimal::class.java

        override fun fromJson(jv: JsonValue): BigDecimal? =
                jv.float?.let {
                    BigDecimal(it.toString())
                } ?: jv.double?.let {
                    BigDecimal(it.toString())
                } ?: jv.int?.let {
                    BigDecimal.valueOf(it.toLong())
                } ?: jv.longValue?.let {
                    BigDecimal.valueOf(it)
                } ?: jv.string?.let {
                    BigDecimal(it)
                }

        override fun toJson(value: Any): String {
            return value.toString()
        }
    }

    class ProfileDataConverter: Converter {
        override fun canConvert(cls: Class<*>) = cls == SendWyreAccount.ProfileData::class.java

        override fun fromJson(jv: JsonValue): Any =
                if (jv.obj != null) {
                    SendWyreAccount.ProfileData(
                            fieldType = jv.obj!!.string("fieldType")!!,
                            fieldId = jv.obj!!.string("fieldId")!!,
                            note = jv.obj!!.string("note"),
                            status = jv.obj!!.string("status")!!,
                            value = when(jv.obj!!.string("fieldType")) {
                                "STRING", "PAYMENT_METHOD", "DATE", "EMAIL", "CELLPHONE" -> jv.obj!!.string("value")
                                "ADDRESS" -> jv.obj!!.obj("value").let { value ->
                                    ACHAddress(
                                            street1 = value?.string("street1"),
                                            street2 = value?.string("street2"),
                                            city = value?.string("city"),
                                            state = value?.string("state"),
                                            postalCode = value?.string("postalCode"),
                                            country = value?.string("country")
                                    )
                                }
                                "DOCUMENT" -> try {
                                    // A three-entry array gives [null, null, null]. Any exception
                                    // while reading it is logged.
                                    val array = jv.obj!!.array<Any?>("value")
                                    // Document contents are not parsed; one empty slot per entry
                                    mutableListOf<Any?>().apply {
                                        array?.indices?.map {
                                            add(null)
                                        }
                                    }
                                } catch (e: Exception) { logger.error(e.safeMessage, e) }
                                else -> null
                            }
                    )
                } else if (jv.string != null) jv.string!! else ""

        /**
         * This mirrors fromJson for ProfileData, but list values are written as an empty array, so
         * reading them back gives an empty list. Any other type is written with toString.
         */
        override fun toJson(value: Any) = if (value is SendWyreAccount.ProfileData) JsonObject(mapOf(
                "fieldId" to value.fieldId,
                "fieldType" to value.fieldType,
                "note" to value.note,
                "status" to value.status,
                "value" to when (val fieldValue = value.value) {
                    is String -> fieldValue
                    is ACHAddress -> JsonObject(
                        mapOf(
                            "street1" to fieldValue.street1,
                            "street2" to fieldValue.street2,
                            "city" to fieldValue.city,
                            "state" to fieldValue.state,
                            "postalCode" to fieldValue.postalCode,
                            "country" to fieldValue.country
                        )
                    )
                    is List<*> -> JsonArray<Any?>()
                    else -> null
                }
        )).toJsonString() else value.toString()
    }
}
