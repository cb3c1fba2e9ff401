/*
 * Stores the scene tab's last opened scene and the ids of expanded nodes as serializable
 * configuration.
 */
package io.landedor.editor.tabs.scene

import io.landedor.core.configuration.Configuration
import io.landedor.core.contents.scene.Node

import kotlinx.serialization.Serializable

@Configuration(name = "io.landedor.editor.scene")
@Serializable
class SceneTabConfiguration(var lastSceneOpened: String? = null, var openNodes: MutableSet<String> = mutableSetOf()) {
    /**
     * Calls wasUpdated only on a real change; opening an already open id, or closing a closed one,
     * does nothing.
     */
    fun updateOpened(id: String, isOpen: Boolean, wasUpdated: () -> Unit) {
        val wasOpen = openNodes.contains(id)
        if (wasOpen && !isOpen) {
            openNodes.remove(id)
            wasUpdated()
        } else if (!wasOpen && isOpen) {
            openNodes.add(id)
            wasUpdated()
        }
    }

    fun isOpen(node: Node): Boolean {
        return openNodes.contains(node.id)
    }
}
