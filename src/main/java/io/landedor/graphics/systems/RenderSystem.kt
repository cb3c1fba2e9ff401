/*
 * Each process call walks the scene tree from the root and, for every node that has both a Camera
 * and a Transform, builds that camera's projection-view matrix from the node's world matrix. It
 * then walks the whole tree again and draws every node that has both a Renderer and a Transform.
 * Vertices are projected into a clone of the renderer's geometry, and the clone is passed to
 * Graphics with the renderer's material.
 */
package io.landedor.graphics.systems

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.scale

import io.landedor.core.contents.Content
import io.landedor.core.contents.service
import io.landedor.core.contents.scene.Node
import io.landedor.core.contents.scene.Scene
import io.landedor.core.contents.scene.componentOrNull
import io.landedor.core.math.Int2
import io.landedor.core.services.globalService
import io.landedor.core.systems.LandedorSystem
import io.landedor.graphics.Graphics
import io.landedor.graphics.components.Camera
import io.landedor.graphics.components.Renderer
import io.landedor.graphics.components.Transform

class RenderSystem : LandedorSystem {
    private val content: Content = globalService()
    private val graphics: Graphics = content.service()
    private val scene: Scene = content.service()

    private val window: Mat4 = scale(Float3(1f/ graphics.pixelSize.x, 1f/graphics.pixelSize.y, 1f))
    private val pixelSize: Int2 = graphics.pixelSize

    /**
     * With two cameras in the scene, every renderer is projected and drawn twice, once per camera,
     * in depth-first tree order.
     */
    override fun process() {
        forCameras(scene.root) { camera: Camera, transform: Transform ->
            val projectionView: Mat4 = camera.update(transform.worldMatrix)
            forRenderers(scene.root) { renderer: Renderer, rendererTransform: Transform ->
                drawRenderer(projectionView, rendererTransform, renderer)
            }
        }
    }

    private fun drawRenderer(projectionView: Mat4, transform: Transform, renderer: Renderer) {
        // In projectionView times worldMatrix, the world matrix acts on each vertex first and the
        // camera's projection-view acts second.
        val pvm: Mat4 = projectionView * transform.worldMatrix
        // Projected positions are written into the clone's positions list, not into the list held
        // by renderer.geometry itself.
        val transformedGeometry = renderer.geometry.clone()
        val positions = transformedGeometry.positions
        // Project each vertex and apply the perspective divide
        positions.forEachIndexed { index, vertex ->
            val projected = pvm * Float4(vertex.x, vertex.y, vertex.z, 1f)
            // Dividing by w turns, for example, a projected (2, 4, 6, 2) into (1, 2, 3); a w of
            // zero gives infinite or NaN components.
            positions[index] = (Float3(projected.x, projected.y, projected.z) / projected.w)
        }
        // A renderer with a null material still has its vertices projected, but nothing is drawn
        // for it.
        renderer.material?.let { graphics.draw(transformedGeometry, it) }
    }


    /**
     * The search is pre-order and depth-first: a node is tested before its children, and a node
     * lacking either component is skipped while its children are still searched.
     */
    private fun forRenderers(node: Node, onEach: (Renderer, Transform) -> Unit) {
        val transform: Transform? = node.componentOrNull()
        val renderer: Renderer? = node.componentOrNull()

        if (transform != null && renderer != null) {
            onEach(renderer, transform)
        }
        node.children.forEach { forRenderers(it, onEach) }
    }

    /**
     * This search follows the same order and skipping rule as forRenderers, but matches Camera
     * components.
     */
    private fun forCameras(node: Node, onEach: (Camera, Transform) -> Unit) {
        val transform: Transform? = node.componentOrNull()
        val camera: Camera? = node.componentOrNull()

        if (transform != null && camera != null) {
            onEach(camera, transform)
        }
        node.children.forEach { forCameras(it, onEach) }
    }
}
