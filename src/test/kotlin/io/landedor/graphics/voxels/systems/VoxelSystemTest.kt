/*
 * Checks that VoxelSystem.process turns a Voxel component into a recorded graphics instance placed
 * by its Transform. It also checks that the instance is dropped once the component is removed, and
 * that the component is not drawn twice when a new system takes over from a stopped one. Every
 * test runs inside crateScene, which builds a one-node scene and registers the global services
 * before the test body creates any system.
 */
package io.landedor.graphics.voxels.systems

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.translation
import io.landedor.EngineTime
import io.landedor.core.contents.scene.Node
import io.landedor.core.contents.scene.Scene
import io.landedor.core.contents.scene.node
import io.landedor.core.services.Time
import io.landedor.core.services.globalService
import io.landedor.features.content.ContentProject
import io.landedor.graphics.components.Transform
import io.landedor.graphics.voxels.RecordingVoxelGraphics
import io.landedor.graphics.voxels.VoxelGraphics
import io.landedor.graphics.voxels.components.Voxel
import io.landedor.graphics.voxels.structs.VoxelModelId
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class VoxelSystemTest {

    /**
     * Runs [test] on a scene whose node "crate" has a Transform at [position] and a Voxel, with the
     * services a VoxelSystem reads and graphics that record its instances.
     */
    private fun crateScene(position: Float3, test: (crate: Node, voxel: Voxel, graphics: RecordingVoxelGraphics) -> Unit) =
        ContentProject().use { p ->
            val scene = Scene(p.content)
            val crate = p.content.create("crate") { node() }
            scene.root.attach(crate)
            // Under an identity parent the expected model-to-world matrix is just
            // translation(position), which the first test checks.
            crate.addComponent<Transform>().apply { this.position = position }.applyParent(Mat4.identity())
            val voxel = crate.addComponent<Voxel>()
            val graphics = RecordingVoxelGraphics()
            // These are registered before test runs, so a VoxelSystem constructed inside the test
            // body finds the scene, graphics and time.
            globalService(scene)
            globalService<VoxelGraphics>(graphics)
            globalService<Time>(EngineTime())
            test(crate, voxel, graphics)
        }

    @Test
    fun `a Voxel component of the scene is an instance until it is removed`() = crateScene(Float3(1f, 2f, 3f)) { crate, voxel, graphics ->
        val system = VoxelSystem()

        system.process()

        assertTrue(voxel.graphicsId.isValid)
        val instance = graphics.instances.getValue(voxel.graphicsId)
        // Mat4 has no equals of its own, so the matrices are compared as element lists, and
        // Float3(1, 2, 3) must appear at elements 3, 7 and 11 of the row-major array.
        assertEquals(translation(Float3(1f, 2f, 3f)).toFloatArray().toList(), instance.modelToWorld.toFloatArray().toList())
        assertEquals(VoxelModelId.default.value, instance.modelIntId)

        crate.removeComponent(voxel)
        system.process()

        // Both the instance and the handle must be gone, so a removed component leaves nothing to
        // draw and no valid id.
        assertEquals(emptyMap(), graphics.instances)
        assertFalse(voxel.graphicsId.isValid)
    }

    @Test
    fun `a VoxelSystem that replaces a stopped one draws the same Voxel component once`() = crateScene(Float3()) { _, voxel, graphics ->
        // As the Loop does on a build: the outgoing system is processed once more and stopped,
        // then the incoming one is processed.
        val outgoing = VoxelSystem()
        outgoing.process()
        outgoing.stop()
        VoxelSystem().process()

        // There is one key only, and it is the handle the component holds after the incoming
        // system ran, so no second instance was made.
        assertEquals(listOf(voxel.graphicsId), graphics.instances.keys.toList())
    }
}
