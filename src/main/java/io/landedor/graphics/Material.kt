/*
 * Holds a shader together with a byte block sized by that shader, and lets callers write named
 * shader parameters into that block, while forwarding its Content members to a wrapped Content.
 * parameter looks the name up in a map built once from the shader's parameter list. It returns a
 * MaterialParameter whose setter copies encoded bytes into the shared parametersLayout array.
 * Equality follows the wrapped content's id and the shader.
 */
package io.landedor.graphics

import io.landedor.core.contents.Content
import io.landedor.core.contents.attachments.MutableContentAttachment
import io.landedor.core.contents.attachments.MutableContentAttachmentList
import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import java.util.Objects
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

/**
 * parametersLayout defaults to a zeroed array of shader.parametersSize bytes; for duplicate
 * parameter names, associateBy keeps only the last one.
 */
@Serializable
class Material(private val content: Content,
               val shader: Shader,
               val parametersLayout: ByteArray = ByteArray(shader.parametersSize.toInt()),
               private val shaderParametersMap: Map<String, ShaderParameterLayout> = shader.parameters.associateBy { it.name }) : Content {
    // An unknown name yields a MaterialParameter with no setters, so its set calls write nothing;
    // a known name yields exactly one setter.
    fun parameter(name: String): MaterialParameter {
        val setters = mutableListOf<((value: ByteArray) -> Unit)>()

        shaderParametersMap[name]?.apply {
            addSetter(this, parametersLayout, setters)
        }

        return MaterialParameter(setters)
    }

    // These members only delegate to the wrapped content and add no state of their own.
    override fun load() = content.load()
    override fun reload() = content.reload()
    override fun unload() = content.unload()
    override fun <T : Any> service(klass: KClass<T>, name: String): T = content.service(klass, name)
    override fun <T : Any> service(instance: T, klass: KClass<T>, name: String) = content.service(instance, klass, name)
    override fun <T : Content> create(name: String, constructor: (id: Content) -> T): T = content.create(name, constructor)
    // The parameter named content shadows the property, so this.content is needed to reach the
    // wrapped instance.
    override fun save(content: Content) = this.content.save(content)
    override fun save(content: Content, file: File) = this.content.save(content, file)
    override fun save(content: Content, directory: Directory) = this.content.save(content, directory)
    override fun <T : Content> loadByKey(key: String, bypassCache: Boolean): T = content.loadByKey(key, bypassCache)
    override fun <T : Content> loadByKeyOrNull(key: String, bypassCache: Boolean): T? = content.loadByKeyOrNull(key, bypassCache)
    override fun <T : Content> loadById(id: String, bypassCache: Boolean): T = content.loadById(id, bypassCache)
    override fun <T : Content> loadByIdOrNull(id: String, bypassCache: Boolean): T? = content.loadByIdOrNull(id, bypassCache)
    override fun <T : Content> use(): MutableContentAttachment<T> = content.use()
    override fun <T : Content> useMany(): MutableContentAttachmentList<T> = content.useMany()
    override fun onRestore() = content.onRestore()
    override fun childAttachments(): List<Content> = content.childAttachments()
    override fun clone(toClone: Content, id: String?): Content = content.clone(toClone, id)
    override var id: String
        get() = content.id
        set(value) { content.id = value }

    override var name: String
        get() = content.name
        set(value) { content.name = value }
    override val hash: Int
        get() = content.hash
    override val all: Collection<Content>
        get() = content.all

    // parametersLayout is ignored, so materials with different parameter values can be equal;
    // because id is mutable, changing it while a material is a hash key breaks lookups.
    override fun equals(other: Any?): Boolean {
        return other is Material && content.id == other.content.id && shader == other.shader
    }

    override fun hashCode(): Int {
        return Objects.hash(content.id, shader)
    }

    // Each setter copies the encoded value bytes into the layout at the parameter's offset
    private fun addSetter(constant: ShaderParameterLayout, layout: ByteArray, setters: MutableList<((value: ByteArray) -> Unit)>) = setters.add { bytes -> bytes.copyInto(layout, constant.offset) }
}

/**
 * Each call builds a separate zeroed parameter block, even for the same receiver and shader.
 */
fun Content.material(shader: Shader): Material = Material(this, shader)
