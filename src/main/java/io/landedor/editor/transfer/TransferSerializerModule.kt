/*
 * Registers both transfer payload classes as polymorphic subtypes of TransferData, so a value
 * typed as TransferData is encoded and decoded with its concrete class.
 */
package io.landedor.editor.transfer

import io.landedor.core.contents.ContentSerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

class TransferSerializerModule: ContentSerializersModule {
    override val module: SerializersModule = SerializersModule {
        polymorphic(TransferData::class) {
            subclass(TransferFiles.serializer())
            subclass(TransferContents.serializer())
        }
    }
}
