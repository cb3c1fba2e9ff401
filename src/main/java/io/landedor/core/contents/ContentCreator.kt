package io.landedor.core.contents

import kotlin.reflect.KType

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
