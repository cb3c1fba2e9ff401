package io.landedor.core.contents

import io.landedor.core.contents.attachments.MutableContentAttachment
import io.landedor.core.contents.attachments.MutableContentAttachmentList
import io.landedor.core.encodeToText
import kotlin.reflect.KMutableProperty
import kotlin.reflect.typeOf
import kotlin.reflect.jvm.isAccessible

/**
 * Encodes this content to text, use this with the restore method to save and restore the state
 * later on
 */
public inline fun Content.snapshot(): String {
    // Encoding as Content selects the polymorphic serializer, so the concrete class must be
    // registered.
    return encodeToText(typeOf<Content>(), this)
}

/**
 * Restore the name, the mutable properties and the contents of the immutable list and
 * attachment properties of this content using the snapshot
 */
public fun Content.restore(snapshot: Content) {
    this.name = snapshot.name
    // Properties that can be reassigned are set here. The read-only ones are filled in place by
    // the next two steps.
    restoreMutableProperties(snapshot)
    restoreImmutablePropertiesWithMutableLists(snapshot)
    restoreImmutablePropertiesWithAttachments(snapshot)
}

private fun Content.restoreMutableProperties(decodedSnapshot: Content) {
    val mutableProperties = properties.filterIsInstance<KMutableProperty<*>>()
    mutableProperties.forEach { property ->
        property.getter.isAccessible = true
        val value = property.getter.call(decodedSnapshot)
        // The decoded value is assigned as it is, so this content now holds the snapshot's object.
        property.setter.call(this, value)
    }
}

private fun Content.restoreImmutablePropertiesWithMutableLists(decodedSnapshot: Content) {
    val immutableProperties = listProperties.filter { it !is KMutableProperty<*> }
    immutableProperties.forEach { property ->
        val fromList = property.getter.call(decodedSnapshot).slotsOrElements()
        val toList = property.getter.call(this).slotsOrElements()
        // Clearing before adding makes the list equal the snapshot's list instead of appending to
        // it.
        toList.clear()
        toList.addAll(fromList)
    }
}

/**
 * An attachment list is restored slot by slot, so that its empty slots are kept rather than read.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.slotsOrElements() = ((this as? MutableContentAttachmentList<*>)?.list ?: this) as MutableList<Any?>

public fun Content.restoreImmutablePropertiesWithAttachments(decodedSnapshot: Content) {
    val immutableProperties = attachmentProperties.filter { it !is KMutableProperty<*> }
    immutableProperties.forEach { property ->
        val fromAttachment = property.getter.call(decodedSnapshot) as MutableContentAttachment<Content>
        val toAttachment = property.getter.call(this) as MutableContentAttachment<Content>
        // The attachment stays empty when the snapshot holds nothing.
        toAttachment.clear()
        val value = fromAttachment.getOrNull()
        if (value != null) {
            toAttachment.set(value)
        } else {
            toAttachment.clear()
        }
    }
}
