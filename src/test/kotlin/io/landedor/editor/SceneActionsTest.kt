/*
 * Drives SceneActions, NodeActions and PropertyActions on a scene over a temporary ContentProject,
 * with services registered globally as the editor does. Editing registers the scene, project,
 * configurations, undo stack, component id map and scene tab configuration in its init block, and
 * only then builds SceneActions. The tests check node edits and their undo steps, attachments
 * inside duplicates, list reinsertion, saving and reloading the scene, and clipboard copy, cut and
 * paste.
 */
package io.landedor.editor

import io.landedor.core.configuration.Configurations
import io.landedor.core.contents.Content
import io.landedor.core.contents.attachments.EngineContentAttachment
import io.landedor.core.contents.attachments.MutableContentAttachment
import io.landedor.core.contents.scene.ComponentIdMap
import io.landedor.core.contents.scene.Node
import io.landedor.core.contents.scene.Scene
import io.landedor.core.contents.scene.componentOrNull
import io.landedor.core.filesystem.file
import io.landedor.core.services.globalService
import io.landedor.editor.actions.NodeActions
import io.landedor.editor.actions.PropertyActions
import io.landedor.editor.actions.SceneActions
import io.landedor.editor.actions.UndoStack
import io.landedor.editor.tabs.properties.DragState
import io.landedor.editor.tabs.scene.SceneTabConfiguration
import io.landedor.features.content.ContentProject
import io.landedor.features.content.EngineComponentIdMap
import io.landedor.graphics.Window
import io.landedor.graphics.components.Transform
import io.landedor.graphics.voxels.components.Voxel
import io.landedor.ui.Clipboard
import io.landedor.ui.EngineClipboard
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW.GLFW_CLIENT_API
import org.lwjgl.glfw.GLFW.GLFW_NO_API
import org.lwjgl.glfw.GLFW.GLFW_VISIBLE
import org.lwjgl.glfw.GLFW.glfwCreateWindow
import org.lwjgl.glfw.GLFW.glfwDestroyWindow
import org.lwjgl.glfw.GLFW.glfwInit
import org.lwjgl.glfw.GLFW.glfwWindowHint
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SceneActionsTest {

    private class Editing(val project: ContentProject) {
        val scene = Scene(project.content)
        val configurations = Configurations(project.project)
        val undoStack = UndoStack()

        init {
            globalService(scene)
            globalService(project.project)
            globalService(configurations)
            globalService(undoStack)
            globalService<ComponentIdMap>(EngineComponentIdMap())
            // Registers the stored scene tab configuration as a service, or the default one, which
            // load writes out when no file exists.
            globalService(configurations.load { SceneTabConfiguration() })
        }

        /**
         * Declared after init, so it is constructed only once every service above is registered;
         * moving it above init would reverse that order.
         */
        val actions = SceneActions()

        /**
         * Creates a content node and attaches it after the existing children of parent, the scene
         * root by default.
         */
        fun node(name: String, parent: Node = scene.root) = project.content.create(name) { Node(this) }.also { parent.attach(it) }

        fun names(node: Node = scene.root): List<String> = node.children.map { it.name }
    }

    /**
     * Runs with the system clipboard of a hidden GLFW window, as the editor's window gives it.
     */
    private fun editing(test: Editing.() -> Unit) = ContentProject().use { project ->
        check(glfwInit())
        // No client API and an invisible window: the window only gives EngineClipboard a GLFW
        // handle for the system clipboard.
        glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API)
        glfwWindowHint(GLFW_VISIBLE, 0)
        val window = glfwCreateWindow(64, 64, "clipboard", 0, 0)
        globalService<Clipboard>(EngineClipboard(Window(window)))
        try {
            Editing(project).test()
        } finally {
            glfwDestroyWindow(window)
        }
    }

    @Test
    fun `nodes are created, renamed, duplicated, moved and deleted, each one undo step`() = editing {
        val a = node("a")
        val b = node("b")
        actions.createChild(listOf(a))
        actions.rename(a.children.single(), "c")
        // The copy is placed right after a, before b, with a new id and a copy of the renamed
        // child c.
        actions.duplicate(listOf(a))
        assertEquals(listOf("a", "a", "b"), names())
        assertNotEquals(a.id, scene.root.children[1].id)
        assertEquals(listOf("c"), names(scene.root.children[1]))

        // b and the copy of a become a's first children; a cannot go into its own subtree, nor
        // into itself.
        val copy = scene.root.children[1]
        actions.attachAsFirstChildrenOf(listOf(b, copy), a)
        actions.attachAsFirstChildrenOf(listOf(a), a.children.last())
        actions.attachAsFirstChildrenOf(listOf(a), a)
        assertEquals(listOf("a"), names())
        assertEquals(listOf("b", "a", "c"), names(a))
        assertSame(a, b.parent)

        // With Shift, c moves right after b, and b right after a: siblings of the target.
        val c = a.children.last()
        actions.attachAsNextSiblingsOf(listOf(c), b)
        actions.attachAsNextSiblingsOf(listOf(b), a)
        assertEquals(listOf("a", "b"), names())
        assertEquals(listOf("c", "a"), names(a))

        actions.delete(listOf(c, scene.root))
        assertEquals(listOf("a"), names(a))
        assertEquals("Delete", undoStack.peekUndoDescription)

        // Undo runs back from the delete: first c returns under a, then two more undos revert the
        // two sibling moves. That leaves b, a, c as after the first-children move, so the two
        // refused moves made no undo entries.
        undoStack.undo()
        assertEquals(listOf("c", "a"), names(a))
        assertSame(a, c.parent)
        undoStack.undo()
        undoStack.undo()
        assertEquals(listOf("a"), names())
        assertEquals(listOf("b", "a", "c"), names(a))
        // Redo reapplies moving c after b; the move of b beside a, into the root, becomes the next
        // redo, whose description is checked.
        undoStack.redo()
        assertEquals(listOf("b", "c", "a"), names(a))
        assertEquals("Move nodes to Scene", undoStack.peekRedoDescription)

        val nodeActions = NodeActions(undoStack)
        nodeActions.addComponent(b, Transform::class)
        val transform = b.componentOrNull<Transform>()!!
        nodeActions.removeComponent(b, transform)
        assertNull(b.componentOrNull<Transform>())
        // The first undo puts back the same Transform instance, not a new one; the second undoes
        // the add.
        undoStack.undo()
        assertSame(transform, b.componentOrNull<Transform>())
        undoStack.undo()
        assertNull(b.componentOrNull<Transform>())
        assertTrue(undoStack.redoAvailable)
        // A new action after an undo empties the redo side, so the undone add of Transform can no
        // longer be redone.
        actions.rename(b, "d")
        assertEquals(false, undoStack.redoAvailable)
    }

    @Test
    fun `a duplicate's attachments to contents inside it point at their copies, the original's stay`() = editing {
        val a = node("a")
        val b = node("b", a)
        // The cast lets the model attachment be set to b, a child of a, so it points inside the
        // node being duplicated.
        @Suppress("UNCHECKED_CAST")
        (a.addComponent<Voxel>().model as MutableContentAttachment<Content>).set(b)

        actions.duplicate(listOf(a))

        val copy = scene.root.children[1]
        // The original still points at b, while the copy's attachment is remapped to its own
        // copied child.
        assertEquals(b.id, (a.component<Voxel>().model as EngineContentAttachment<*>).id)
        assertEquals(copy.children.single().id, (copy.component<Voxel>().model as EngineContentAttachment<*>).id)
    }

    @Test
    fun `a list element dropped on its own place stays there`() = editing {
        val list = mutableListOf("x", "y", "z")

        // Moving index 2 to index 2 must leave the list as it was, neither dropping nor
        // duplicating z.
        PropertyActions(undoStack, DragState()).listReInsert(node("a"), "list", list, 2, 2)

        assertEquals(listOf("x", "y", "z"), list)
    }

    @Test
    fun `the scene is saved to a file and loaded at the next start`() = editing {
        node("a").also { node("b", it) }
        actions.save()
        val saved = project.path("Scene.vexn")
        assertTrue(file(saved).exists)
        assertEquals("Scene.vexn", configurations.load { SceneTabConfiguration() }.lastSceneOpened)

        // Syncing the importer and clearing the registry before a second Editing stands for the
        // next start; the differing root below shows the scene came from the file.
        runBlocking { project.importer.sync() }
        project.registry.clear()
        val restarted = Editing(project)
        restarted.actions.loadLastScene()
        assertNotEquals(scene.root, restarted.scene.root)
        assertEquals(listOf("a"), restarted.names())
        assertEquals(listOf("b"), restarted.names(restarted.scene.root.children.single()))

        // Saving again writes the same file.
        restarted.scene.root.children.single().name = "c"
        restarted.actions.save()
        // Lists the content folder's top level and keeps the .vexn files; the only one must be the
        // first save's path.
        assertEquals(listOf(saved), project.project.content.toFile().listFiles()!!.map { it.toPath() }.filter { it.toString().endsWith(".vexn") })
    }

    @Test
    fun `nodes copied or cut to the system clipboard are pasted as new nodes under the target`() = editing {
        val a = node("a").also { node("b", it) }
        val target = node("target")
        // Copy leaves a in place; paste under target builds new nodes with fresh ids for a and its
        // child b.
        actions.copy(listOf(a))
        actions.paste(listOf(target))
        val pasted = target.children.single()
        assertEquals("a", pasted.name)
        assertNotEquals(a.id, pasted.id)
        assertEquals(listOf("b"), names(pasted))
        assertNotEquals(a.children.single().id, pasted.children.single().id)

        // Cut removes a at once; pasting with no target puts it back under the scene root, after
        // target.
        actions.cut(listOf(a))
        assertEquals(listOf("target"), names())
        actions.paste(emptyList())
        assertEquals(listOf("target", "a"), names())

        // Clipboard text that is not a node transfer is ignored by paste, so the scene stays
        // unchanged.
        globalService<Clipboard>().copy("not a transfer")
        actions.paste(emptyList())
        assertEquals(listOf("target", "a"), names())
    }
}
