/*
 * Carries what one batched draw needs: the pipeline, its layout handle, the material's parameter
 * bytes and the surfaces to draw.
 */
package io.landedor.graphics.renderer

import io.landedor.graphics.renderer.pipelines.Pipeline

class DrawCall(
		val pipeline: Pipeline,
		val pipelineLayout: Long,
		val parametersLayout: ByteArray,
		val surfaces: List<BatchedSurface>
)
