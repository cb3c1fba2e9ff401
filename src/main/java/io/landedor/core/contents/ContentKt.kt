@file:JvmName("ContentKt")

package io.landedor.core.contents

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
