package io.landedor.editor.tabs.properties

import io.landedor.core.contents.properties
import io.landedor.core.contents.scene.Component
import io.landedor.core.contents.scene.Node

/**
 * Sizes and offsets for the cross button and its label.
 */
const val crossButtonSize = 15f
const val crossButtonAlignment = 37f

const val crossLabelXAlignment = 4f

/**
 * Shows any component without a view of its own, property by property.
 */
internal class ComponentView(private val propertyView: PropertyView) {

    fun show(component: Component, node: Node) {
        component.properties.forEach { propertyView.show(component, it) }
    }
}
