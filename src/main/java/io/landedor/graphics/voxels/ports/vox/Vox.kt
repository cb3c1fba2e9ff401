package io.landedor.graphics.voxels.ports.vox

class Vox {
    companion object {
        val VOX = asChunkTag("VOX ")
        val MAIN = asChunkTag("MAIN")
        val PACK = asChunkTag("PACK")
        val SIZE = asChunkTag("SIZE")
        val XYZI = asChunkTag("XYZI")
        val RGBA = asChunkTag("RGBA")
        val MATL = asChunkTag("MATL")

        const val CONTENT_DESCRIPTION = "Voxel Model (vox)"
        const val MIN_VERSION = 150
    }
}
