package io.landedor.graphics

import io.landedor.core.contents.Content
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

fun Content.image(width: Int, height: Int, bytes: ByteArray) = Image(this, width, height, bytes)

@Serializable
class Image(
    private val content: Content,
    var width: Int,
    var height: Int,
    var bytes: ByteArray
) : Content by content {
    @Transient
    private val graphics = service(Graphics::class, "")
    @Transient
    private var engineId: ImageId? = null;

    // Throws until upload sets engineId; it is transient, so a deserialized image needs upload
    // again.
    val imageId get() = engineId!!.value

    // Hands the image to the graphics engine and keeps the id it assigns.
    fun upload() {
        engineId = ImageId(graphics.load(this))
    }

    override fun unload() {
        graphics.unload(this)
    }

    override fun reload() {
        graphics.reload(this)
    }
}
