/*
 * Checks the GPU struct code written for an annotated class: its size and alignment constants, a
 * ByteBuffer put extension, the import of the class, and that fields without @GpuField are left
 * out.
 */
package io.landedor.codegen

import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class GpuStructProcessorTest {

    @Test
    fun writesSizeAlignmentAndPutMethodOfAGpuStruct() {
        // Float3 is declared with no members, so the layout the expected code gives it comes from
        // the processor, not from this class.
        val generated = processSources(mapOf(
            "game/shapes/Float3.kt" to "package game.shapes\nclass Float3",
            "game/shapes/Trail.kt" to """
                package game.shapes
                import io.landedor.codegen.GpuField
                import io.landedor.codegen.GpuStruct
                @GpuStruct
                class Trail(
                    @GpuField val width: Float,
                    @GpuField val color: Float3,
                    @GpuField(length = 2) val points: List<Float3>,
                    val name: String,
                )
            """.trimIndent(),
        ))

        assertEquals(setOf("game/TrailGpuStruct.kt"), generated.keys)
        val code = generated.getValue("game/TrailGpuStruct.kt")
        // width 0..4, color 16..28, two points 32..56, rounded up to 64.
        assertContains(code, "const val TRAIL_SIZE = 64")
        // The alignment follows the Float3 fields, which start at 16 and 32, not the 4 bytes of
        // the width float.
        assertContains(code, "const val TRAIL_ALIGNMENT = 16")
        assertContains(code, "fun ByteBuffer.putTrail(structure: Trail) {")
        assertContains(code, "import game.shapes.Trail")
        assertContains(code, "putFloat(structure.points[n][i])")
        assertFalse("name" in code)
    }
}
