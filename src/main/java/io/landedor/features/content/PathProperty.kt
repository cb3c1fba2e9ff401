package io.landedor.features.content

import kotlin.jvm.internal.MutablePropertyReference1Impl

/**
 * Property reference to [RealmContent.path].
 */
internal object PathProperty : MutablePropertyReference1Impl(
    RealmContent::class.java,
    "path",
    "getPath()Ljava/lang/String;",
    0,
) {
    /**
     * A receiver that is not a RealmContent fails the cast rather than returning null.
     */
    override fun get(receiver: Any?): Any? = (receiver as RealmContent).path

    /**
     * A null or non-String value fails the cast instead of being stored.
     */
    override fun set(
        receiver: Any?,
        value: Any?,
    ) {
        (receiver as RealmContent).path = value as String
    }
}
