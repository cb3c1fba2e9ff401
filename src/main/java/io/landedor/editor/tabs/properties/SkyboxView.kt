/*
 * Draws the skybox's colour and emission settings as editor rows, each with a getter and a setter
 * lambda that read and write the Skybox field directly.
 */
package io.landedor.editor.tabs.properties

import io.landedor.core.contents.Content
import io.landedor.core.contents.scene.Node
import io.landedor.graphics.voxels.components.Skybox

internal class SkyboxView(private val propertyEditor: ValuePropertyEditor) {

    companion object {
        /**
         * Zero sets no input flags, so the colour rows stay editable.
         */
        const val COLOR_INPUT_FLAGS = 0
    }

    fun show(skybox: Skybox, node: Node) {
        propertyEditor.showColor(skybox, "Top Color", COLOR_INPUT_FLAGS, { skybox.topColor }, { skybox.topColor = it })
        propertyEditor.showColor(skybox, "Bottom Color", COLOR_INPUT_FLAGS, { skybox.bottomColor }, { skybox.bottomColor = it })
        // The numeric arguments 0.01, 0 and 10 are passed unchanged to showFloatRange; the
        // sunlight and ambient rows below use 100 in place of 10.
        propertyEditor.showFloatRange(skybox, "Sky emission", 0.01f, 0f, 10f, { skybox.skyEmission }, { skybox.skyEmission = it })

        propertyEditor.showColor(skybox, "Sunlight Color", COLOR_INPUT_FLAGS, { skybox.sunlightColor }, { skybox.sunlightColor = it })
        propertyEditor.showFloatRange(skybox, "Sunlight emission", 0.01f, 0f, 100f, { skybox.sunlightEmission }, { skybox.sunlightEmission = it })
        propertyEditor.showFloatRange(skybox, "Sunlight sharpness", 0.01f, 0f, 100f, { skybox.sunlightSharpness }, { skybox.sunlightSharpness = it })

        propertyEditor.showColor(skybox, "Ambient Color", COLOR_INPUT_FLAGS, { skybox.ambientColor }, { skybox.ambientColor = it })
        propertyEditor.showFloatRange(skybox, "Ambient emission", 0.01f, 0f, 100f, { skybox.ambientEmission }, { skybox.ambientEmission = it })
    }
}
