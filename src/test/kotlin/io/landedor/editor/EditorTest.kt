package io.landedor.editor

import imgui.ImGui
import imgui.extension.implot.ImPlot
import io.landedor.EngineTime
import io.landedor.core.Project
import io.landedor.core.components.ComponentsLoader
import io.landedor.core.configuration.Configurations
import io.landedor.core.contents.Content
import io.landedor.core.contents.ContentSerializersModule
import io.landedor.core.contents.attachments.MutableContentAttachmentList
import io.landedor.core.contents.scene.Component
import io.landedor.core.contents.scene.ComponentIdMap
import io.landedor.core.contents.scene.Node
import io.landedor.core.contents.scene.Scene
import io.landedor.core.contents.scene.node
import io.landedor.core.filesystem.dir
import io.landedor.core.services.Time
import io.landedor.core.services.globalService
import io.landedor.editor.actions.UndoStack
import io.landedor.editor.tabs.scene.SceneTabConfiguration
import io.landedor.features.content.ContentProject
import io.landedor.features.content.EngineComponentIdMap
import io.landedor.graphics.Graphics
import io.landedor.graphics.VulkanGraphics
import io.landedor.graphics.components.Transform
import io.landedor.plugins.loaders.EngineComponentsLoader
import io.landedor.ui.Clipboard
import io.landedor.ui.EngineClipboard
import io.landedor.ui.Key
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import org.junit.jupiter.api.Test
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class EditorTest {

    /**
     * One frame as the Loop runs it: the interface frame opens, the systems run, it closes.
     */
    private fun frame(systems: () -> Unit) {
        ImGui.newFrame()
        systems()
        ImGui.render()
    }

    private fun press(vararg keys: Key, systems: () -> Unit) {
        keys.forEach { ImGui.getIO().setKeysDown(it.value, true) }
        frame(systems)
        keys.forEach { ImGui.getIO().setKeysDown(it.value, false) }
        frame(systems)
    }

    /**
     * Moved over one spot, then pressed and released there, one frame each, with Ctrl held when
     * [ctrl] is set.
     */
    private fun click(x: Float, y: Float, ctrl: Boolean = false, systems: () -> Unit) {
        ImGui.getIO().setMousePos(x, y)
        frame(systems)
        ImGui.getIO().keyCtrl = ctrl
        ImGui.getIO().setMouseDown(0, true)
        frame(systems)
        ImGui.getIO().setMouseDown(0, false)
        frame(systems)
        ImGui.getIO().keyCtrl = false
    }

    /**
     * Runs [test] on an editor not yet started, over a scene whose root holds the node "a" and is
     * opened in the scene tab.
     */
    private fun editing(test: ContentProject.(editor: Editor, scene: Scene, a: Node) -> Unit) = ContentProject().use { p ->
        val graphics = VulkanGraphics(emptyList())
        val scene = Scene(p.content)
        globalService<Graphics>(graphics)
        globalService<Time>(EngineTime())
        globalService(scene)
        globalService(p.project)
        val configurations = Configurations(p.project)
        globalService(configurations)
        globalService<Clipboard>(EngineClipboard(graphics.window))
        globalService<ComponentIdMap>(EngineComponentIdMap())
        globalService<ComponentsLoader>(EngineComponentsLoader())
        ImGui.createContext()
        val plotContext = ImPlot.createContext()
        ImGui.getIO().apply {
            iniFilename = null
            setDisplaySize(1280f, 800f)
            fonts.build()
        }
        val a = p.content.create("a") { node() }.also { scene.root.attach(it) }
        configurations.save(SceneTabConfiguration(openNodes = mutableSetOf(scene.root.id)))
        try {
            p.test(Editor(), scene, a)
        } finally {
            ImPlot.destroyContext(plotContext)
            ImGui.destroyContext()
            graphics.stop()
        }
    }

    @Test
    fun `the editor draws its tabs and sends the menu shortcuts to the focused tab`() = editing { editor, scene, a ->
        frame { editor.start() }
        assertSame(editor, globalService<Editor>())
        assertEquals(listOf("Scene", "Content", "Properties", "Instances", "Diagnostics"), editor.tabs.map { it.name })
        val sceneTab = editor.tabs.first()
        sceneTab.selection!!.select(a)
        frame { editor.process() }
        frame {
            ImGui.setWindowFocus("Scene")
            editor.process()
        }

        press(Key.LeftControl, Key.D) { editor.process() }
        assertEquals(listOf("a", "a"), scene.root.children.map { it.name })

        // While the node is renamed, Mod+Backspace goes to the text field, not to the tab.
        press(Key.Enter) { editor.process() }
        assertTrue(sceneTab.disableShortcuts)
        press(Key.LeftControl, Key.Backspace) { editor.process() }
        assertEquals(2, scene.root.children.size)
        press(Key.Escape) { editor.process() }
        assertFalse(sceneTab.disableShortcuts)

        // The deleted node is no longer drawn, so it leaves the selection.
        press(Key.LeftControl, Key.Backspace) { editor.process() }
        assertEquals(1, scene.root.children.size)
        assertTrue(sceneTab.selection!!.isEmpty())

        press(Key.LeftControl, Key.Z) { editor.process() }
        assertEquals(listOf("a", "a"), scene.root.children.map { it.name })
        assertEquals("Delete", globalService<UndoStack>().peekRedoDescription)

        // The properties tab shows the selected node's components through their views.
        val selected = scene.root.children.first()
        selected.addComponent<Transform>()
        sceneTab.selection!!.select(selected)
        frame { editor.process() }
    }

    @Serializable
    class Targets(private val content: Content) : Component, Content by content {
        val targets: MutableContentAttachmentList<Node> = useMany()
    }

    /**
     * Found by the engine's plugin scan, as the generated module of a project's component is.
     */
    class TargetsGeneratedSerializersModule : ContentSerializersModule {
        override val module: SerializersModule
            get() = SerializersModule {
                polymorphic(Content::class) {
                    subclass(Targets::class, Targets.serializer())
                }
            }
    }

    @Test
    fun `a node file dropped from the content tab onto an attachment list's added element takes its place`() = editing { editor, _, a ->
        content.save(content.create("b") { node() }, dir(project.content))
        runBlocking { importer.sync() }
        val targets = a.addComponent<Targets>().targets
        frame { editor.start() }
        editor.tabs.first().selection!!.select(a)
        frame {
            editor.process()
            ImGui.setWindowPos("Properties", 300f, 0f)
            ImGui.setWindowSize("Properties", 500f, 600f)
            ImGui.setWindowFocus("Properties")
            ImGui.setWindowPos("Content", 0f, 0f)
            ImGui.setWindowSize("Content", 300f, 300f)
            ImGui.setWindowFocus("Content")
        }
        // The list's header and its "+", then the content folder in the content tab and its file
        // b.vexn.
        click(400f, 135f) { editor.process() }
        click(367f, 179f) { editor.process() }
        assertEquals(1, targets.size)
        click(18f, 33f) { editor.process() }
        ImGui.getIO().setMousePos(100f, 50f)
        frame { editor.process() }
        ImGui.getIO().setMouseDown(0, true)
        listOf(100f to 50f, 200f to 80f, 450f to 177f, 450f to 177f).forEach { (x, y) ->
            ImGui.getIO().setMousePos(x, y)
            frame { editor.process() }
        }
        ImGui.getIO().setMouseDown(0, false)
        frame { editor.process() }

        assertEquals(listOf("b"), targets.map { it.name })

        // A second element, then the first removed: the second, empty, is drawn in its place.
        click(367f, 202f) { editor.process() }
        click(367f, 179f) { editor.process() }
        assertEquals(listOf(null), targets.list.map { it.getOrNull()?.name })
        // Undone, both are back, slot by slot.
        globalService<UndoStack>().undo()
        frame { editor.process() }
        assertEquals(listOf("b", null), targets.list.map { it.getOrNull()?.name })
    }

    @Test
    fun `a longer name committed by a click elsewhere is kept whole`() = editing { editor, _, a ->
        frame { editor.start() }
        editor.tabs.first().selection!!.select(a)
        frame { editor.process() }
        frame {
            ImGui.setWindowFocus("Scene")
            editor.process()
        }
        press(Key.Enter) { editor.process() }

        // The field starts with the old name selected, so typing replaces it.
        "the longer name".forEach { ImGui.getIO().addInputCharacter(it.code) }
        frame { editor.process() }
        click(1200f, 700f) { editor.process() }

        assertEquals("the longer name", a.name)
    }

    /**
     * Starts the editor and shows the content tab in front at the top left, the content folder
     * open: its rows are 17 pixels apart, the first, the content folder, at y 33, and directories
     * come before files.
     */
    private fun showContentTab(editor: Editor) {
        frame { editor.start() }
        frame {
            editor.process()
            ImGui.setWindowPos("Content", 0f, 0f)
            ImGui.setWindowSize("Content", 300f, 300f)
            ImGui.setWindowFocus("Content")
        }
        click(18f, 33f) { editor.process() }
    }

    @Test
    fun `a file or a folder copied in the content tab is pasted into the selected folder`() = editing { editor, _, _ ->
        val content = globalService<Project>().content
        content.resolve("box").createDirectories()
        content.resolve("box.meta").writeText("{ id: \"box\" }")
        content.resolve("readme.txt").writeText("hello")
        content.resolve("readme.txt.meta").writeText("{ id: \"readme\" }")
        showContentTab(editor)

        // Rows: content, box, readme.txt.
        click(100f, 67f) { editor.process() }
        click(100f, 50f, ctrl = true) { editor.process() }
        press(Key.LeftControl, Key.C) { editor.process() }
        press(Key.LeftControl, Key.V) { editor.process() }

        assertEquals("hello", content.resolve("box/readme.txt").readText())
        assertTrue(content.resolve("readme.txt").exists())

        // A folder is copied whole.
        click(100f, 33f) { editor.process() }
        click(100f, 50f) { editor.process() }
        press(Key.LeftControl, Key.C) { editor.process() }
        click(100f, 33f) { editor.process() }
        press(Key.LeftControl, Key.V) { editor.process() }

        assertEquals("hello", content.resolve("box1/readme.txt").readText())

        // The tab lists its folders every frame, and closes each listing.
        val handles = Path.of("/proc/self/fd").listDirectoryEntries().size
        repeat(20) { frame { editor.process() } }
        assertTrue(Path.of("/proc/self/fd").listDirectoryEntries().size < handles + 20)
    }

    @Test
    fun `a folder dragged onto another in the content tab moves into it`() = editing { editor, _, _ ->
        val content = globalService<Project>().content
        content.resolve("a").createDirectories()
        content.resolve("b/c").createDirectories()
        showContentTab(editor)

        // Rows: content, a, b. b is drawn after a, in the frame of the drop too.
        ImGui.getIO().setMousePos(100f, 67f)
        frame { editor.process() }
        ImGui.getIO().setMouseDown(0, true)
        listOf(67f, 58f, 50f, 50f).forEach {
            ImGui.getIO().setMousePos(100f, it)
            frame { editor.process() }
        }
        ImGui.getIO().setMouseDown(0, false)
        frame { editor.process() }

        assertTrue(content.resolve("a/b/c").exists())
        assertFalse(content.resolve("b").exists())
    }
}
