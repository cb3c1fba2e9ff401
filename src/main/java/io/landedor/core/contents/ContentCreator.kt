package io.landedor.core.contents

import kotlin.reflect.KType
import kotlin.reflect.typeOf

interface ContentCreator {
    /**
     * type is a full KType, so generic arguments survive; the reified create extension supplies
     * it.
     */
    fun <T : Content> create(
        type: KType,
        name: String,
        supplier: Content.() -> T,
    )

    fun createTable(
        contentTable: ContentTable,
    )
}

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
