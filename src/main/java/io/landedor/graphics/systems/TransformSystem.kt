/*
 * Each process call walks the scene tree depth-first from the root, starting from an identity
 * matrix. At each node, the node's Transform combines the incoming matrix through applyParent, and
 * the result is passed down to that node's children.
 */
package io.landedor.graphics.systems

import dev.romainguy.kotlin.math.Mat4

import io.landedor.core.contents.Content
import io.landedor.core.contents.service
import io.landedor.core.contents.scene.Node
import io.landedor.core.contents.scene.Scene
import io.landedor.core.contents.scene.componentOrNull
import io.landedor.core.services.globalService
import io.landedor.core.systems.LandedorSystem
import io.landedor.graphics.components.Transform

class TransformSystem : LandedorSystem {
    private val content: Content = globalService()
    private val scene: Scene = content.service()

    private val identity = Mat4.identity()

    override fun process() {
        forTransforms(scene.root, identity)
    }

    private fun forTransforms(node: Node, world: Mat4, parent: Node? = null) {
        val t: Transform? = node.componentOrNull()
        // A node without a Transform passes its parent's matrix to its children unchanged, so its
        // descendants still inherit the ancestor's transform.
        val newWorld = t?.applyParent(world) ?: world
        node.children.forEach { forTransforms(it, newWorld, parent) }
    }
}
