/*
 * Turns Ktor responses into DataHttpResponse values, either reading the body as UTF-8 text or
 * taking a body already read.
 */
@file:JvmName("DataHttpResponseKt")

package casa.keys.vault.redux

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlin.io.readText
import kotlin.text.Charsets

fun HttpResponse.toDataResponse() = DataHttpResponse(content.toInputStream().reader(Charsets.UTF_8).readText(), status.value)

fun HttpResponse.toDataResponse(body: String) = DataHttpResponse(body, status.value)
