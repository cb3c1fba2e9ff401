/*
 * Exposes RealmContent's lastModified as a mutable property reference, so generic code can read
 * and write it on any receiver through get and set.
 */
package io.landedor.features.content

import kotlin.jvm.internal.MutablePropertyReference1Impl

/**
 * Property reference to [RealmContent.lastModified].
 */
internal object LastModifiedProperty : MutablePropertyReference1Impl(
    RealmContent::class.java,
    "lastModified",
    "getLastModified()J",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as RealmContent).lastModified

    /**
     * Any Number is accepted and widened or truncated by toLong: an Int 5 becomes 5L and a Double
     * 1.9 becomes 1; a non-Number throws ClassCastException.
     */
    override fun set(
        receiver: Any?,
        value: Any?,
    ) {
        (receiver as RealmContent).lastModified = (value as Number).toLong()
    }
}
