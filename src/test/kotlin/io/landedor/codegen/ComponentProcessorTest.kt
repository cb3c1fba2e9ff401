/*
 * Runs the symbol processors over a small source tree and checks the component-id mapping they
 * write, which carries the meta's id, lists the class and lands under the first package directory.
 */
package io.landedor.codegen

import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class ComponentProcessorTest {

    @Test
    fun mapsTheMetaIdToTheComponentsOfFilesWithAMetaOnly() {
        // Door is a Component too but has no .meta file, so the filter below must find the Wheel
        // mapping alone.
        val generated = processSources(mapOf(
            "io/landedor/core/contents/Content.kt" to "package io.landedor.core.contents\ninterface Content",
            "io/landedor/core/contents/scene/Component.kt" to
                "package io.landedor.core.contents.scene\ninterface Component : io.landedor.core.contents.Content",
            "game/parts/Wheel.kt" to "package game.parts\nclass Wheel : io.landedor.core.contents.scene.Component",
            "game/parts/Wheel.kt.meta" to "{ id: \"wheel-id\", key: \"\" }",
            "game/parts/Door.kt" to "package game.parts\nclass Door : io.landedor.core.contents.scene.Component",
        )).filterKeys { it.endsWith("ComponentsId.kt") }

        assertEquals(setOf("game/WheelComponentsId.kt"), generated.keys)
        val mapping = generated.getValue("game/WheelComponentsId.kt")
        assertContains(mapping, "class WheelComponentsIdMapping : ComponentsIdMapping")
        assertContains(mapping, "override val id = \"wheel-id\"")
        assertContains(mapping, "game.parts.Wheel::class\n")
    }
}
