/*
 * Registers Camera as a polymorphic subclass of Content, so kotlinx.serialization can encode and
 * decode it through Content. A new module is built on each read.
 */
package io.landedor.graphics

import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.graphics.components.Camera
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class CameraGeneratedSerializersModule : ContentSerializersModule {
	override val module: SerializersModule
		get() =
			SerializersModule {
				polymorphic(Content::class) {
					subclass(Camera::class, Camera.serializer())
				}
			}
}
