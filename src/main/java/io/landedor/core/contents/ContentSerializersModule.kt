/*
 * Exposes a SerializersModule; ComponentGeneratedSerializersModule implements it.
 */
package io.landedor.core.contents

import kotlinx.serialization.modules.SerializersModule

interface ContentSerializersModule {
    val module: SerializersModule
}
