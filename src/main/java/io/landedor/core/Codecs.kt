/*
 * Encodes and decodes values as CBOR bytes or as pretty-printed JSON5 text. Both formats use the
 * module from the global ContentSerializersModule service, so polymorphic Content subclasses can
 * be resolved. Encoders look up the serializer from a KType, while decoders ask the format's own
 * serializersModule for it.
 */
package io.landedor.core

import io.github.xn32.json5k.Json5
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.core.services.globalService
import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.serializer
import kotlin.reflect.KType
import kotlin.reflect.typeOf

inline fun <reified T> encodeToBinary(content: T): ByteArray = encodeToBinary(typeOf<T>(), content)

fun <T> encodeToBinary(type: KType, data: T): ByteArray {
    // The unchecked cast holds only if type describes T; the reified overload ensures this by
    // passing typeOf<T>().
    val serializer = serializer(type) as SerializationStrategy<T>
    return binaryEncoder().encodeToByteArray(serializer, data)
}

inline fun <reified T> decodeFromBinary(bytes: ByteArray): T {
    val encoder = binaryEncoder()
    val serializer = encoder.serializersModule.serializer<T>()
    return encoder.decodeFromByteArray(serializer, bytes)
}

inline fun <reified T> encodeToText(data: T): String = encodeToText(typeOf<T>(), data)

fun <T> encodeToText(type: KType, data: T): String {
    val serializer = serializer(type) as SerializationStrategy<T>
    return textEncoder().encodeToString(serializer, data)
}

inline fun <reified T> decodeFromText(text: String): T {
    val encoder = textEncoder()
    val serializer = encoder.serializersModule.serializer<T>()
    return encoder.decodeFromString(serializer, text)
}

/**
 * Each call builds a new format, so the service's module is read again every time.
 * ignoreUnknownKeys lets decoding skip fields that the target class does not declare.
 */
fun binaryEncoder(): BinaryFormat {
    return Cbor {
        ignoreUnknownKeys = true
        serializersModule = globalService<ContentSerializersModule>().module
    }
}

fun textEncoder(): StringFormat {
    return Json5 {
        prettyPrint = true
        serializersModule = globalService<ContentSerializersModule>().module
    }
}
