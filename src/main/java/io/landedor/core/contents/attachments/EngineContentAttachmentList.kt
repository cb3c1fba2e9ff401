/*
 * Presents a list of EngineContentAttachment wrappers as a plain MutableList of Content values.
 * Reads unwrap each attachment with get(), and writes wrap the new value through attachmentFrom
 * before it reaches the backing list. Iterators are adapters over the backing list's own iterator,
 * so add, set and remove through them change that list. contains and containsAll skip attachments
 * whose getOrNull() is null, while indexOf, remove and the other lookups call get() on each
 * attachment.
 */
package io.landedor.core.contents.attachments

import io.landedor.core.contents.Content

import kotlinx.serialization.Serializable

@Serializable
public class EngineContentAttachmentList<T : Content>(override val list: MutableList<MutableContentAttachment<T>> = mutableListOf()) :
    MutableContentAttachmentList<T>,
    ContentAttachmentList<T> {
    override val size: Int
        get() = list.size

    override fun get(index: Int): T = list[index].get()

    override fun isEmpty(): Boolean = list.isEmpty()

    override fun iterator(): MutableIterator<T> = createListIterator(list.listIterator()).asMutableIterator()

    override fun listIterator(): MutableListIterator<T> = createListIterator(list.listIterator())

    override fun listIterator(index: Int): MutableListIterator<T> = createListIterator(list.listIterator(index))

    /**
     * Builds a new list of unwrapped values, so changes made to the returned list do not reach
     * this one.
     */
    override fun subList(fromIndex: Int, toIndex: Int): MutableList<T> = list.subList(fromIndex, toIndex)
        .map { it.get() }.toMutableList()

    override fun add(element: T): Boolean {
        val toAdd = attachmentFrom(element)

        return list.add(toAdd)
    }

    override fun addAll(elements: Collection<T>): Boolean {
        val toAdd = elements.map(::attachmentFrom)

        return list.addAll(toAdd)
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        val toAdd = elements.map(::attachmentFrom)

        return list.addAll(index, toAdd)
    }

    override fun clear() {
        list.clear()
    }

    override fun remove(element: T): Boolean {
        // Compares unwrapped contents, so only the first attachment whose value equals element is
        // removed.
        val toRemove = list.firstOrNull { it.get() == element } ?: return false
        return list.remove(toRemove)
    }

    override fun removeAll(elements: Collection<T>): Boolean {
        // Every attachment whose content is in the set is removed, duplicates included: with
        // contents [a, b, a] and elements [a], both a entries go, leaving [b], and the call
        // returns true.
        val toRemove = elements.toSet()
        val removed = list.filter { toRemove.contains(it.get()) }
        return list.removeAll(removed)
    }

    override fun add(index: Int, element: T) {
        list.add(index, attachmentFrom(element))
    }

    override fun removeAt(index: Int): T = list.removeAt(index).get()

    override fun retainAll(elements: Collection<T>): Boolean {
        val retained = elements.toSet()
        // The attachments to keep are chosen by content first, then passed to the backing list's
        // retainAll, which drops all others.
        val resolved = list.filter { retained.contains(it.get()) }
        return list.retainAll(resolved)
    }

    override fun set(index: Int, element: T): T {
        val toSet = attachmentFrom(element)
        val replaced = list.set(index, toSet)
        return replaced.get()
    }

    /**
     * Clears the attachment in place, so the slot stays and size does not change.
     */
    override fun clearElement(atIndex: Int) = list[atIndex].clear()

    /**
     * Uses getOrNull so that cleared slots are skipped instead of being unwrapped with get().
     */
    override fun contains(element: T): Boolean = list.mapNotNull { it.getOrNull() }.any { it == element }

    override fun containsAll(elements: Collection<T>): Boolean {
        val containedElements = list.mapNotNull { it.getOrNull() }.toSet()
        return elements.all(containedElements::contains)
    }

    override fun indexOf(element: T): Int = list.indexOfFirst { it.get() == element }

    override fun lastIndexOf(element: T): Int = list.indexOfLast { it.get() == element }

    /**
     * Each write makes a fresh attachment named "element" holding the value, so attachment objects
     * are never shared between slots.
     */
    private fun attachmentFrom(element: T) = EngineContentAttachment<T>("element").apply { set(element) }

    private fun createListIterator(internalIterator: MutableListIterator<MutableContentAttachment<T>>) =
        object : MutableListIterator<T> {
            override fun hasNext(): Boolean = internalIterator.hasNext()

            override fun next(): T = internalIterator.next().get()

            override fun hasPrevious(): Boolean = internalIterator.hasPrevious()

            override fun nextIndex(): Int = internalIterator.nextIndex()

            override fun previous(): T = internalIterator.previous().get()

            override fun previousIndex(): Int = internalIterator.previousIndex()

            override fun add(element: T) {
                internalIterator.add(attachmentFrom(element))
            }

            override fun remove() {
                internalIterator.remove()
            }

            override fun set(element: T) {
                internalIterator.set(attachmentFrom(element))
            }
        }

    /**
     * Narrows a list iterator to MutableIterator for iterator(), forwarding remove to the same
     * underlying iterator.
     */
    private fun <T> MutableListIterator<T>.asMutableIterator() = object : MutableIterator<T> {
        override fun hasNext(): Boolean = this@asMutableIterator.hasNext()

        override fun next(): T = this@asMutableIterator.next()

        override fun remove() {
            this@asMutableIterator.remove()
        }
    }
}
