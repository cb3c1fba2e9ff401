/*
 * Holds the scene's current root node; open logs the node's name and replaces it.
 */
package io.landedor.core.contents.scene

import io.landedor.core.contents.Content

class Scene(content: Content) {

    var root: Node = content.create("Scene") { node() }

    fun open(node: Node) {
        println("opening scene: ${node.name}")
        root = node
    }

}
