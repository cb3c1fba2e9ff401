package io.landedor.core.contents

import io.landedor.core.contents.attachments.MutableContentAttachment
import io.landedor.core.contents.attachments.MutableContentAttachmentList
import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import kotlin.reflect.KClass

/**
 * The "Content" that a Project has.
 *
 * You can either:
 * - Create new "Content" with [create]
 * - Load Content with [loadByKey]
 * - [save] Content
 * - [use] Content of other Content
 *
 */
interface Content {
    var id: String
    var name: String
    /**
     * Derived only from id, so contents with equal ids share a hash, and reassigning id changes
     * it.
     */
    val hash: Int
        get() = id.hashCode()
    val all: Collection<Content>

    /**
     * Lifecycle hooks default to no-ops, so implementers override only the ones they need.
     */
    fun load() {}
    fun reload() {}
    fun unload() {}

    /**
     * Gets a service of type [T]
     *
     * @param T the type of service
     * @param klass the right klass
     * @param name the name of service
     * @see [service]
     */
    fun <T : Any> service(klass: KClass<T>, name: String): T

    /**
     * Provides [instance] as service of type [T]
     *
     * @param instance instance of [T]
     *
     * @see [service], [use]
     */
    fun <T : Any> service(instance: T, klass: KClass<T>, name: String)

    /**
     * Creates new Content of Type [T]
     *
     * @param T the Content Type
     * @param name the name of ContentFileName
     * @param constructor use the parameterized Content to set up the newly created [T]
     * @return new Instance of [T]
     * @see [save]
     */
    fun <T : Content> create(
        name: String,
        constructor: Content.() -> T,
    ): T
    /**
     * Saves passed content
     *
     * @param content received Content
     * @see [create]
     */
    fun save(
        content: Content,
    )
    /**
     * These overloads take an explicit file or directory as the save target.
     */
    fun save(
        content: Content,
        file: File,
    )
    fun save(
        content: Content,
        directory: Directory,
    )

    /**
     * Loads Content with key
     *
     * @param T the Content Type
     * @param key the required key
     * @param bypassCache whether to bypass the cache
     *
     * @return instance of [T]
     */
    fun <T : Content> loadByKey(
        key: String,
        bypassCache: Boolean = false,
    ): T

    /**
     * Loads Content with key or null
     *
     * @param T the Content Type
     * @param key the required key
     * @param bypassCache whether to bypass the cache
     *
     * @return instance of [T] or null
     */
    fun <T : Content> loadByKeyOrNull(
        key: String,
        bypassCache: Boolean = false,
    ): T?

    /**
     * Loads Content with id
     *
     * @param T the Content Type
     * @param id the required id
     * @param bypassCache whether to bypass the cache
     *
     * @return instance of [T]
     */
    fun <T : Content> loadById(
        id: String,
        bypassCache: Boolean = false,
    ): T

    /**
     * Loads Content with id or null
     *
     * @param T the Content Type
     * @param id the required id
     * @param bypassCache whether to bypass the cache
     *
     * @return instance of [T] or null
     */
    fun <T : Content> loadByIdOrNull(
        id: String,
        bypassCache: Boolean = false,
    ): T?

    /**
     * Uses Content of Type [T] to help UI in Editor to
     * make it aware of dependencies to [this]
     */
    fun <T : Content> use(): MutableContentAttachment<T>

    /**
     * Uses Content of Type [T] to help UI in Editor to
     * make it aware of dependencies to [this]
     */
    fun <T : Content> useMany(): MutableContentAttachmentList<T>

    fun onRestore()

    /**
     * @return List of Content used or owned by [this]
     */
    fun childAttachments(): List<Content> = listOf()

    /**
     * Clones [this] into [toClone]
     *
     * @param toClone where to instantiate properties
     * @param id the id of [toClone]
     * @see [clone]
     */
    fun clone(
        toClone: Content,
        id: String? = null,
    ): Content
}

/**
 * Gets a service of type [T]
 *
 * @param T the type of service
 * @param name the name of service
 * @see [service]
 */
inline fun <reified T : Any> Content.service(name: String = ""): T = service(
    klass = T::class,
    name = name
)

/**
 * Provides [instance] as service of type [T]
 *
 * @param instance instance of [T]
 *
 * @see [service], [use]
 */
inline fun <reified T : Any> Content.service(instance: T, name: String = "") {
    // T::class is passed explicitly, so the service is registered under the static type T rather
    // than the instance's runtime class. The default name "" is the key used when no name is
    // given.
    service(instance, klass = T::class, name = name)
}

/**
 * Saves [this]
 *
 * @see [create]
 */
fun Content.save() = save(
    content = this,
)

/**
 * Loads Content with name/key
 *
 * @param T the Content Type
 * @param name the required name
 *
 * @return instance of [T]
 */
inline fun <T : Content> Content.load(
    name: String,
) = loadByKey<T>(name)

/**
 * Loads Content with key
 *
 * @param T the Content Type
 * @param key the required key
 *
 * @return instance of [T]
 */
fun <T : Content> Content.loadByKey(
    key: String,
) = loadByKey<T>(key, bypassCache = false)

/**
 * Creates new Content based on [this]
 *
 * @param id the id of the clone
 * @return new cloned Content based on [this]
 *
 * @see [Content.clone] for full specified clones
 */
fun Content.clone(
    id: String? = null,
) = clone(
    toClone = this,
    id = id
)
