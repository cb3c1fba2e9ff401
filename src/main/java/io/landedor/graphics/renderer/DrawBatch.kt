/*
 * Collects the surfaces that share one material and pipeline and turns them into a DrawCall; clean
 * empties it between rounds, and the pipeline lasts until destroy.
 */
package io.landedor.graphics.renderer

import io.landedor.graphics.Material
import io.landedor.graphics.renderer.graphics.Buffer
import io.landedor.graphics.renderer.memory.Memory
import io.landedor.graphics.renderer.pipelines.Pipeline

/**
 * <p>Used to draw multiple Geometry Instances in a single DrawCall.</p>
 */
class DrawBatch(private val pipeline: Pipeline, private val material: Material, private val pipelineLayout: Long) {

	private val surfaces: MutableList<BatchedSurface> = ArrayList()

	/**
	 * True before any push and after clean, and DrawBatcher leaves such batches out.
	 */
	val empty: Boolean
		get() = surfaces.isEmpty()
	private var buffer: Buffer? = null
	private var memory: Memory? = null

	fun push(surface: BatchedSurface) {
		surfaces.add(surface)
	}

	fun toDrawCall(): DrawCall {
		// The DrawCall receives the live surfaces list rather than a copy, so a later clean also
		// empties that call's list.
		return DrawCall(pipeline, pipelineLayout, material.parametersLayout, surfaces)
	}

	fun clean() {
		surfaces.clear()
		memory?.free()
		memory = null
		buffer?.destroy()
		buffer = null
	}

	fun destroy() {
		pipeline.destroy()
	}
}
