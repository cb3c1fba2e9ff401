/*
 * Backs Content with a serializable record of guid, name and Creation, and sends everything else
 * outward. Queries, creation, saving, loading and cloning go to the ContentRegistry fetched
 * through globalService on each call. Named service lookups and registrations go straight to the
 * global service functions. Attachments come from new engine attachment objects.
 */
package io.landedor.features.content

import io.landedor.core.contents.Content
import io.landedor.core.contents.attachments.EngineContentAttachment
import io.landedor.core.contents.attachments.EngineContentAttachmentList
import io.landedor.core.contents.attachments.MutableContentAttachment
import io.landedor.core.contents.attachments.MutableContentAttachmentList
import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import io.landedor.core.services.globalService
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

/**
 * The Content that the registry hands out and that content classes wrap. It keeps only its id,
 * name and how it came to be; everything else goes through the global ContentRegistry and
 * services.
 */
@Serializable
class EngineContent(
    private var guid: String,
    override var name: String,
    val creation: Creation,
) : Content {

    /**
     * Records how the content came to be; EngineContentCreator passes Imported.
     */
    enum class Creation {
        Instanced, Imported
    }

    /**
     * Backed by the private guid constructor property, so serialization stores the value as guid
     * while callers read and set it as id; setting it only reassigns guid and tells the registry
     * nothing.
     */
    override var id: String
        get() = guid
        set(value) {
            guid = value
        }

    /**
     * Reads the registry's contents at each access.
     */
    override val all: Collection<Content>
        get() = registry.all

    /**
     * Looked up on each use, so a decoded content reaches the registry registered at that time.
     */
    private val registry: ContentRegistry
        get() = globalService()

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> service(klass: KClass<T>, name: String): T = globalService(klass, name) as T

    override fun <T : Any> service(instance: T, klass: KClass<T>, name: String) {
        globalService(instance, klass, name)
    }

    override fun <T : Content> create(name: String, constructor: Content.() -> T): T =
        registry.create(name, constructor)

    override fun save(content: Content) {
        registry.save(content)
    }

    override fun save(content: Content, file: File) {
        registry.save(content, file)
    }

    override fun save(content: Content, directory: Directory) {
        registry.save(content, directory)
    }

    /**
     * Key and id loads pass bypassCache to the registry unchanged and cast its result to the
     * caller's T; the OrNull forms return whatever null the registry gives.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : Content> loadByKey(key: String, bypassCache: Boolean): T =
        registry.loadByKey(key, bypassCache) as T

    @Suppress("UNCHECKED_CAST")
    override fun <T : Content> loadByKeyOrNull(key: String, bypassCache: Boolean): T? =
        registry.loadByKeyOrNull(key, bypassCache) as T?

    @Suppress("UNCHECKED_CAST")
    override fun <T : Content> loadById(id: String, bypassCache: Boolean): T =
        registry.loadById(id, bypassCache) as T

    @Suppress("UNCHECKED_CAST")
    override fun <T : Content> loadByIdOrNull(id: String, bypassCache: Boolean): T? =
        registry.loadByIdOrNull(id, bypassCache) as T?

    override fun <T : Content> use(): MutableContentAttachment<T> = EngineContentAttachment()

    /**
     * Each call makes a new list, so no two callers share one.
     */
    override fun <T : Content> useMany(): MutableContentAttachmentList<T> = EngineContentAttachmentList()

    override fun onRestore() {}

    /**
     * id may be null and reaches the registry as given; the copy is made by the registry, not by
     * this object.
     */
    override fun clone(toClone: Content, id: String?): Content = registry.clone(toClone, id)
}
