/*
 * Bridges Dear ImGui to the engine renderer. Construction creates the ImGui and ImPlot contexts,
 * hooks GLFW input, uploads the font atlas and enables keyboard navigation and docking. Each
 * frame, beginFrame must run before any widget calls and endFrame after them. endFrame sets the
 * pixel-to-clip projection, finishes the ImGui frame and, for each command list, unpacks the
 * vertex and index bytes into engine arrays and turns each draw command into a surface, a material
 * and a scissor rect for graphics.draw.
 */
package io.landedor.ui

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.scale
import dev.romainguy.kotlin.math.translation
import imgui.ImDrawData
import imgui.ImGui
import imgui.ImVec4
import imgui.extension.implot.ImPlot
import imgui.flag.ImGuiConfigFlags
import imgui.flag.ImGuiDockNodeFlags
import imgui.glfw.ImGuiImplGlfw
import imgui.type.ImInt
import io.landedor.core.contents.Content
import io.landedor.core.math.Int2
import io.landedor.core.math.IntRect
import io.landedor.core.services.globalService
import io.landedor.graphics.Graphics
import io.landedor.graphics.Image
import io.landedor.graphics.Material
import io.landedor.graphics.Shader
import io.landedor.graphics.Window
import io.landedor.graphics.geometry.Geometry
import io.landedor.graphics.geometry.Surface
import io.landedor.graphics.image
import io.landedor.graphics.importers.toByteArray
import io.landedor.graphics.material
import java.nio.ByteBuffer

class UserInterface(window: Window, private val content: Content) {
    private val guiShader: Shader = content.loadByKey("io.landedor.ui-imgui.ui.shader") as Shader
    private val graphics: Graphics = globalService<Graphics>()
    /**
     * Both materials use guiShader, but only fontMaterial gets the atlas texture bound in
     * setupFontAtlas.
     */
    private val fontMaterial: Material = content.create("UI Font Material") { material(guiShader) }
    private val nullMaterial: Material = content.create("UI Null Material") { material(guiShader) }
    private val imGuiGlfw = ImGuiImplGlfw()
    /**
     * A single scratch vector that getScissor refills for every draw command instead of allocating
     * a new one each time.
     */
    private val clipRect = ImVec4()
    /**
     * Assigned in setupFontAtlas during init; getMaterial compares every command's texture id
     * against it.
     */
    private lateinit var fontImage: Image

    init {
        ImGui.createContext()
        ImPlot.createContext()
        imGuiGlfw.init(window.id, true)
        // Must follow createContext, because it reads the font atlas from ImGui.getIO().
        setupFontAtlas()
        ImGui.getIO().addConfigFlags(ImGuiConfigFlags.NavEnableKeyboard or ImGuiConfigFlags.DockingEnable)
    }

    fun beginFrame() {
        imGuiGlfw.newFrame()
        ImGui.newFrame()
        val viewport = ImGui.getMainViewport()
        // The passthru central node leaves the middle of the dock space transparent, so the scene
        // behind it stays visible.
        ImGui.dockSpaceOverViewport(viewport, ImGuiDockNodeFlags.PassthruCentralNode)
    }

    fun endFrame() {
        val projectionMatrix = projectionMatrix
        // Rebuilt every frame so that a change in graphics.scaledSize takes effect on the next
        // frame.
        fontMaterial.parameter("projectionMatrix").set(projectionMatrix)
        nullMaterial.parameter("projectionMatrix").set(projectionMatrix)
        ImGui.render()
        ImGui.endFrame()

        // Draw data is only valid after ImGui.render has run.
        val drawData = ImGui.getDrawData()
        val resolutionScale = graphics.resolutionScale

        for (listIndex in 0..<drawData.cmdListsCount) {

            // Each command list gets its own vertex and index arrays, so each list becomes a
            // separate Geometry and draw call.
            val (positions, uvs, colors) = translateVertices(drawData, listIndex)
            val indices = getIndices(drawData, listIndex)
            val (surfaces, materials, scissors) = translateSurfaces(drawData, listIndex, resolutionScale)

            val geometry = Geometry(positions, indices, uvs, colors, surfaces)
            graphics.draw(geometry, materials, scissors)
        }
    }

    private val projectionMatrix: Mat4
        get() {
            // Scale is applied first, then translate: with scaledSize 800x600, x=0 maps to -1,
            // x=400 to 0 and x=800 to 1; y follows the same rule with 600.
            val translate = translation(Float3(-1F, -1F, 0F))
            val scale = scale(Float3(2.0f / graphics.scaledSize.x, 2.0f / graphics.scaledSize.y, 1f))
            return translate * scale
        }

    private fun translateVertices(drawData: ImDrawData, listIndex: Int): Triple<Array<Float3>, Array<Float2>, Array<Float4>> {
        var vertexBufferData = drawData.getCmdListVtxBufferData(listIndex)

        // Each vertex takes 20 bytes: two position floats, two uv floats and four color bytes. For
        // example, a 100-byte buffer holds 5 vertices.
        val vertexBufferSize = vertexBufferData.remaining() / 4 / 5
        val positions = Array(vertexBufferSize) {Float3(0F, 0F, 0F) }
        val uvs = Array(vertexBufferSize) { Float2(0F, 0F) }
        val colors = Array(vertexBufferSize) { Float4(0F, 0F, 0F, 0F) }

        var vertexIndex = 0
        // Each pass consumes exactly one 20-byte vertex, so the loop ends when vertexIndex reaches
        // vertexBufferSize.
        while (vertexBufferData.remaining() > 0) {
            // The reads must follow the buffer layout of position, uv, then color, because every
            // read advances the buffer.
            positions[vertexIndex] = getPosition(vertexBufferData)
            uvs[vertexIndex] = getUVs(vertexBufferData)
            colors[vertexIndex] = getColor(vertexBufferData)
            vertexIndex++
        }

        return Triple(positions, uvs, colors)
    }

    private fun translateSurfaces(drawData: ImDrawData, listIndex: Int, resolutionScale: Int2): Triple<Array<Surface>, List<Material>, List<IntRect>>{
        // One surface per draw command; surfaces, materials and scissors are parallel and indexed
        // by command.
        val surfaceCount = drawData.getCmdListCmdBufferSize(listIndex)
        val surfaces = getSurfaces(surfaceCount, drawData, listIndex)
        val surfacesRange = 0..<surfaceCount
        val materials = getMaterials(surfacesRange, drawData, listIndex)
        val scissors = getScissors(surfacesRange, drawData, listIndex, resolutionScale)
        return Triple(surfaces, materials, scissors)
    }

    /**
     * ImGui geometry is flat, so z is always 0.
     */
    private fun getPosition(cmdListVtxBufferData: ByteBuffer) = Float3(cmdListVtxBufferData.float, cmdListVtxBufferData.float, 0F)

    private fun getUVs(cmdListVtxBufferData: ByteBuffer) = Float2(cmdListVtxBufferData.float, cmdListVtxBufferData.float)

    /**
     * The four bytes are returned in the reverse of their buffer order. toUByte maps each signed
     * byte to 0..255 before scaling, so a byte of -1 becomes 255 and then 1.0.
     */
    private fun getColor(cmdListVtxBufferData: ByteBuffer): Float4 {
        val a = cmdListVtxBufferData.get().toUByte().toFloat() / 255F
        val b = cmdListVtxBufferData.get().toUByte().toFloat() / 255F
        val g = cmdListVtxBufferData.get().toUByte().toFloat() / 255F
        val r = cmdListVtxBufferData.get().toUByte().toFloat() / 255F
        return Float4(r, g, b, a)
    }

    private fun getIndices(drawData: ImDrawData, listIndex: Int): IntArray {
        val listIndexBufferData = drawData.getCmdListIdxBufferData(listIndex)
        // Indices are 16-bit, so the count is half the byte count.
        val count = listIndexBufferData.remaining() / 2

        val indices = IntArray(count)
        for (index in 0..<count) {
            // toUShort keeps indices above 32767 positive; for example, short -1 becomes 65535.
            indices[index] = listIndexBufferData.short.toUShort().toInt()
        }
        return indices
    }

    /**
     * Each surface holds offsets into the list's shared vertex and index arrays, plus how many
     * indices it draws.
     */
    private fun getSurfaces(surfaceCount: Int, drawData: ImDrawData, cmdListIdx: Int) =
        Array(surfaceCount) { i ->
            val vtxBufferOffset = drawData.getCmdListCmdBufferVtxOffset(cmdListIdx, i)
            val idxBufferOffset = drawData.getCmdListCmdBufferIdxOffset(cmdListIdx, i)
            val elemCount = drawData.getCmdListCmdBufferElemCount(cmdListIdx, i)

            Surface(vtxBufferOffset, idxBufferOffset, elemCount)
        }

    private fun setupFontAtlas() {
        val fontAtlas = ImGui.getIO().fonts
        val width = ImInt()
        val height = ImInt()

        // Fills width and height with the atlas size and returns its pixels as RGBA bytes.
        val pixels = fontAtlas.getTexDataAsRGBA32(width, height)
        fontImage = content.create("UI Font Image") { image(width.get(), height.get(), pixels.toByteArray())}
        fontImage.upload()

        // Tagging the atlas with this image id makes text commands report it, which is how
        // getMaterial picks fontMaterial.
        fontAtlas.texID = fontImage.imageId
        val parameter = fontMaterial.parameter("guiAtlas")
        parameter.set(fontImage)
    }

    private fun getMaterials(range: IntRange, drawData: ImDrawData, listIndex: Int) = range.map { getMaterial(drawData, listIndex, it) }

    private fun getScissors(
        range: IntRange,
        drawData: ImDrawData,
        cmdListIdx: Int,
        resolutionScale: Int2
    ) = range.map { getScissor(drawData, cmdListIdx, it, resolutionScale) }

    private fun getMaterial(drawData: ImDrawData, cmdListIdx: Int, surfaceIndex: Int): Material {
        val textureId = drawData.getCmdListCmdBufferTextureId(cmdListIdx, surfaceIndex)
        // Any other texture id draws with nullMaterial, which has no atlas bound.
        return if (textureId == fontImage.imageId) fontMaterial else nullMaterial
    }

    private fun getScissor(drawData: ImDrawData, listIndex: Int, bufferIndex: Int, resolutionScale: Int2): IntRect {
        // Fills clipRect with x and y as the minimum corner and z and w as the maximum corner.
        drawData.getCmdListCmdBufferClipRect(listIndex, bufferIndex, clipRect)
        val min = Int2(clipRect.x.toInt(), clipRect.y.toInt())
        val max = Int2(clipRect.z.toInt(), clipRect.w.toInt())

        // toInt truncates the clip rect, which is then scaled per axis. For example,
        // (10,20)-(110,70) at scale (2,2) becomes (20,40)-(220,140).
        return IntRect(min * resolutionScale, max * resolutionScale)
    }
}
