/*
 * Resolves an attachment lazily: only the id is serialized, and the content is loaded by id
 * through a registry from globalService, then cached. set and clear keep the id and the cache in
 * step.
 */
package io.landedor.core.contents.attachments

import io.landedor.core.contents.Content
import io.landedor.core.services.globalService
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * An attachment that attaches content to an identifier.
 */
@Serializable
class EngineContentAttachment<T : Content>(
    /** The identifier of the attached content. */
    var id: String? = null,
) :
    MutableContentAttachment<T> {

    /** Internal storage of content. */
    @Transient
    private var reference: T? = null

    @Transient
    private val registry: Content = globalService()

    // <editor-fold desc="ContentAttachment">
    override fun get(): T = reference ?: registry.loadById<T>(
        id = id ?: failWithAttachmentNotSet()
    ).also { reference = it }

    /**
     * An unset id returns null without a lookup; a null load leaves the cache empty, so the next
     * call tries again.
     */
    override fun getOrNull(): T? = reference ?: run {
        registry.loadByIdOrNull<T>(id = id ?: return null).also { reference = it }
    }

    override fun set(content: T) {
        id = content.id
        reference = content
    }

    override fun clear() {
        id = null
        reference = null
    }

    /**
     * The String return type lets this throwing call stand in the elvis expression in get.
     */
    private fun failWithAttachmentNotSet(): String {
        throw Error("The attachment is not set.")
    }
    // </editor-fold>

}
