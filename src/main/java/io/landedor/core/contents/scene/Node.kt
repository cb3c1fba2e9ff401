/*
 * Node wraps a Content and delegates Content behaviour to it, adding a tree of child nodes and a
 * list of components, both held in attachment lists. Parent links are not serialized, so load and
 * onRestore rebuild them from the child list. attach and detach keep each child's parent field and
 * the child lists in step. clone copies the subtree, then rewrites attachment properties inside
 * the copy that point into the original subtree so they point at the matching clones.
 */
package io.landedor.core.contents.scene

import io.landedor.core.contents.Content
import io.landedor.core.contents.allChildAttachments
import io.landedor.core.contents.attachmentProperties
import io.landedor.core.contents.attachments.ContentAttachmentList
import io.landedor.core.contents.attachments.MutableContentAttachment
import io.landedor.core.contents.attachments.MutableContentAttachmentList
import io.landedor.core.contents.clone
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KType
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.starProjectedType
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class Node(
    private val content: Content
) : Content by content {

    /**
     * These two lists are the node's real state; children and components expose them only as the
     * ContentAttachmentList type.
     */
    private var childNodes: MutableContentAttachmentList<Node> = useMany()
    private var allComponents: MutableContentAttachmentList<Component> = useMany()

    /**
     * Set only by attach, detach and reconnectParents, which touches direct children only.
     */
    @Transient
    var parent: Node? = null
        private set

    val children: ContentAttachmentList<Node> get() = childNodes
    val components: ContentAttachmentList<Component> get() = allComponents

    override fun load() {
        reconnectParents()
    }

    fun attach(child: Node) {
        // Refuses to attach this node or an ancestor of it, since that would make a cycle. The call
        // is silently ignored instead of throwing.
        if (child === this || child.isAncestorOf(this)) return
        // Detaching from the old parent first keeps a node in at most one child list; re-attaching
        // to the same parent moves it to the end.
        child.parent?.detach(child)
        childNodes.add(child)
        child.parent = this
    }

    fun attach(atPosition: Int, child: Node) {
        if (child === this || child.isAncestorOf(this)) return
        child.parent?.detach(child)
        // Positions at or beyond the size append, e.g. size 3 and atPosition 5 put the child at
        // index 3.
        if (atPosition >= childNodes.size) childNodes.add(child)
        else childNodes.add(atPosition, child)

        child.parent = this
    }

    fun detach(child: Node) {
        // The parent is cleared only if the child was really in this list, so detaching a foreign
        // node leaves its parent untouched.
        if(childNodes.remove(child)) {
            child.parent = null
        }
    }

    fun indexOf(node: Node) = childNodes.indexOf(node)

    /**
     * When preOrder returns false, that node's subtree and its postOrder call are both skipped.
     */
    fun dfsWalk(preOrder: (Node) -> Boolean, postOrder: (Node) -> Unit) {
        if(preOrder(this)) {
            childNodes.forEach { it.dfsWalk(preOrder, postOrder) }
            postOrder(this)
        }
    }

    inline fun <reified T: Component> addComponent(): T = addComponent(T::class)

    fun <T: Component> addComponent(componentClass: KClass<T>): T {
        // simpleName is null for anonymous classes, so the !! throws for them.
        val component = create(componentClass.simpleName!!) { createComponent(componentClass, this) }
        allComponents.add(component)
        return component as T
    }

    inline fun <reified T: Component> component(): T = components
        .filterIsInstance<T>()
        .first()

    /**
     * Returns the first component in list order whose class is a subtype of type, and throws
     * NoSuchElementException if none matches.
     */
    fun component(type: KType): Component = components
        .first { it::class.starProjectedType.isSubtypeOf(type) }

    fun componentOrNull(type: KType): Component? = components
        .firstOrNull { it::class.starProjectedType.isSubtypeOf(type) }

    fun removeComponent(component: Component) {
        allComponents.remove(component)
    }

    inline fun <reified T: Component> removeComponent(): T? {
        val component = componentOrNull<T>()
        if (component != null) removeComponent(component)
        return component
    }

    fun clone(): Node {
        val node = cloneHierarchy()
        reattach(node)
        return node
    }

    override fun childAttachments(): List<Content> =
        childNodes + components

    override fun onRestore() {
        reconnectParents()
    }

    /**
     * Climbs parent links recursively; a node without a parent has no ancestors, and a node is not
     * its own ancestor.
     */
    fun isAncestorOf(node: Node): Boolean {
        val p = node.parent ?: return false

        return if(p == this) true else isAncestorOf(p)
    }

    fun ancestors(): List<Node> {
        // The list starts with this node and ends with the root.
        return listOf(this) + (parent?.ancestors() ?: emptyList())
    }

    private fun reconnectParents() {
        childNodes.forEach { it.parent = this }
    }

    private fun createComponent(componentClass: KClass<*>, content: Content): Component {
        // The component class needs a primary constructor taking a Content first; its other
        // parameters keep their defaults.
        return componentClass.primaryConstructor?.let { it.callBy(mapOf(it.parameters.first() to content)) } as Component? ?: throw Error("Could not instantiate Component ${componentClass.simpleName}")
    }

    private fun cloneHierarchy(): Node {
        val cloned = content.create(name) { node() }
        children
            .map { it.cloneHierarchy() }.forEach { cloned.attach(it) }

        components
            .map { it.clone() }
            .forEach { cloned.allComponents.add(it as Component) }

        return cloned
    }

    // Redirects attachments inside the cloned hierarchy from the original contents to their clones
    private fun reattach(cloned: Node) {
        val originalAttachments = allChildAttachments()
        val clonedAttachments = cloned.allChildAttachments()

        // Pairs originals and clones by position, which holds because cloneHierarchy copies
        // children and components in their original order. Keys are the original ids.
        val originalToCloned = originalAttachments.zip(clonedAttachments).associate { it.first.id to it.second }

        clonedAttachments
            .flatMap { content -> content.attachmentProperties.map { content to it } }
            .map { (content, prop) -> content.attachmentFrom(prop) }
            .forEach { it.reattachToCloned(originalToCloned) }
    }

    private fun MutableContentAttachment<Content>.reattachToCloned(originalToCloned: Map<String, Content>) {
        // Targets outside the cloned subtree are not in the map, so those attachments keep
        // pointing at the originals.
        getOrNull()?.let { originalToCloned[it.id] }?.also { set(it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun Content.attachmentFrom(property: KProperty<*>) =
        property.call(this) as MutableContentAttachment<Content>

}

/**
 * Makes a Node that delegates to this Content.
 */
fun Content.node(): Node = Node(this)

/**
 * Returns the first component that is a T, or null when there is none.
 */
inline fun <reified T: Component> Node.componentOrNull(): T? = components
    .filterIsInstance<T>()
    .firstOrNull()
