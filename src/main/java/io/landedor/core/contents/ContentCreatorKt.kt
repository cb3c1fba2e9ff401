@file:JvmName("ContentCreatorKt")

package io.landedor.core.contents

import kotlin.reflect.typeOf

/**
 * Creates Content of Type [T]
 *
 * @param T the Content Type
 * @param name the name of ContentFileName
 * @param supplier use the parameterized Content to set up the newly created [T]
 * @see [Content.create]
 */
inline fun <reified T : Content> ContentCreator.create(
    name: String,
    noinline supplier: Content.() -> T,
) {
    // typeOf<T>() keeps T's type arguments, which the non-reified interface method cannot recover
    // itself.
    create(
        type = typeOf<T>(),
        name = name,
        supplier = supplier,
    )
}
