/*
 * Builds a vox file byte by byte and checks that importing it yields a VoxelModel with the file's
 * size, voxels and palette. Loading the model hands these to a RecordingVoxelGraphics registered
 * as the global renderer, where the test reads them back.
 */
package io.landedor.graphics.voxels.ports.vox

import io.landedor.core.math.UByte3
import io.landedor.core.math.UByte4
import io.landedor.core.services.globalService
import io.landedor.features.content.ContentProject
import io.landedor.features.content.createOrOpenMetaFor
import io.landedor.graphics.voxels.RecordingVoxelGraphics
import io.landedor.graphics.voxels.VoxelGraphics
import io.landedor.graphics.voxels.contents.VoxelMaterial
import io.landedor.graphics.voxels.contents.VoxelModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.io.path.writeBytes
import kotlin.test.assertEquals

class VoxImporterTest {

    /**
     * Each chunk has a four-byte tag, then the content size and children size as little-endian
     * ints, then the content and children; 12 is that header length.
     */
    private fun chunk(tag: String, content: ByteArray, children: ByteArray = ByteArray(0)): ByteArray =
        ByteBuffer.allocate(12 + content.size + children.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(tag.toByteArray()).putInt(content.size).putInt(children.size).put(content).put(children)
            .array()

    private fun ints(vararg values: Int): ByteArray =
        ByteBuffer.allocate(4 * values.size).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putInt(it) } }.array()

    @Test
    fun `a vox file under content becomes a voxel model with its palette`() = runBlocking {
        // Entry 0 is full red, and byte 5 is the green byte of entry 1.
        val rgba = ByteArray(1024).also { it[0] = 255.toByte(); it[4 + 1] = 128.toByte() }
        val vox = "VOX ".toByteArray() + ints(150) + chunk(
            "MAIN", ByteArray(0),
            chunk("SIZE", ints(3, 2, 1)) +
                chunk("XYZI", ints(2) + byteArrayOf(0, 0, 0, 1, 2, 1, 0, 2)) +
                chunk("RGBA", rgba)
        )
        val graphics = RecordingVoxelGraphics()
        globalService<VoxelGraphics>(graphics)
        ContentProject().use { p ->
            p.path("crate.vox").writeBytes(vox)
            p.importer.sync()

            val id = p.path("crate.vox").createOrOpenMetaFor().id
            val model = p.registry.loadById(id, bypassCache = true) as VoxelModel
            model.load()

            // The model is named after the file without its extension.
            assertEquals("crate", model.name)
            assertEquals(UByte3(3u, 2u, 1u), graphics.model!!.size)
            assertEquals(listOf(UByte4(0u, 0u, 0u, 1u), UByte4(2u, 1u, 0u, 2u)), graphics.model!!.voxels.toList())
            // RGBA entry 0 lands on palette index 1, one past its place in the file.
            assertEquals(listOf(1f, 0f, 0f), graphics.palette[1].color.toFloatArray().toList())
            // Entry 1's green of 128 reaches index 2 as 128 / 255.
            assertEquals(128f / 255f, graphics.palette[2].color.y)
            // Index 0 takes no colour from the file and stays a default material.
            assertEquals(VoxelMaterial(), graphics.palette[0])
        }
    }
}
