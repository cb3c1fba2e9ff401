/*
 * Groups the surfaces of each pushed geometry into per-material draw batches, and builds a
 * pipeline layout and graphics pipeline the first time a material is seen. prepare appends the
 * geometry to the shared GeometryBatcher, which reports where its vertices and indices start. It
 * then files each surface, with that offset and its scissor, under its material. getDrawCalls
 * turns the non-empty batches into draw calls in the order the materials first appeared, and clean
 * resets geometry and batches for the next round while keeping the pipelines, which destroy
 * releases.
 */
package io.landedor.graphics.renderer

import io.landedor.core.math.IntRect
import io.landedor.graphics.Material
import io.landedor.graphics.geometry.Geometry
import io.landedor.graphics.renderer.pipelines.Pipeline
import io.landedor.graphics.renderer.pipelines.RenderPass
import io.landedor.graphics.renderer.pipelines.setupPipeline
import io.landedor.graphics.renderer.pipelines.ShaderStages
import io.landedor.graphics.renderer.pipelines.VertexFormat
import io.landedor.graphics.renderer.specialized.createPipelineCache
import io.landedor.graphics.renderer.specialized.createPipelineLayout
import io.landedor.graphics.renderer.specialized.createSingleGraphicsPipeline
import io.landedor.graphics.renderer.vulkan.Device
import io.landedor.graphics.resources.ImageResources

import java.nio.LongBuffer

import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.VK10.VK_SHADER_STAGE_FRAGMENT_BIT
import org.lwjgl.vulkan.VK10.VK_SHADER_STAGE_VERTEX_BIT
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo
import org.lwjgl.vulkan.VkPushConstantRange

/**
 * <p>All DrawCalls will be created here. Properties are:</p>
 * Material
 * Geometry
 *
 */
class DrawBatcher(
		private val device: Device,
		private val renderPass: RenderPass,
		private val textureSet: ImageResources,
		private val geometryBatch: GeometryBatcher
) {

	private val vertexFormat = VertexFormat()
	/**
	 * LinkedHashMap keeps insertion order, so draw calls follow the order in which materials first
	 * appeared. Batches survive clean, so their pipelines are reused.
	 */
	private val drawBatchesByMaterial: MutableMap<Material, DrawBatch> = LinkedHashMap()

	/**
	 * <p>Prepares the current list of geometries for drawing. Before appending better check current state against this new
	 * data to see if constants (i.e. ViewPort, Index Size, Data Size [Geometry Size] change).</p>
	 */
	fun prepare(stack: MemoryStack, geometry: Geometry, materials: List<Material>, scissors: List<IntRect>) {

		val surfaces = geometry.surfaces

		// Complete missing materials
		val completedMaterials = complete(materials, surfaces.size)

		// Complete missing scissors
		val completedScissors = complete(scissors, surfaces.size)

		// Obtain new`indices`, `vertex`, etc. `data`
		val (firstVertex, firstIndex) = geometryBatch.push(geometry)

		// TODO check props: ViewPort + others ...

		// Group instances into batches by `material`
		for (i in surfaces.indices) {

			val surface = surfaces[i]
			val material = completedMaterials[i]
			val scissor = completedScissors[i]

			// Get or create draw batch
			val drawBatch = fetchDrawBatch(stack, material)

			// Append instance data into the DrawBatch
			drawBatch.push(BatchedSurface(surface, firstIndex, firstVertex, scissor))
		}
	}

	fun getDrawCalls(): List<DrawCall> {
		// Batches emptied by clean stay in the map and are filtered out here.
		return drawBatchesByMaterial.values
				.filter { db -> !db.empty }
				.map { db -> db.toDrawCall() }
	}

	fun clean() {
		// geometry
		geometryBatch.clean()
		// materials
		drawBatchesByMaterial.values.forEach {
			it.clean()
		}
	}

	fun destroy() {
		vertexFormat.destroy()
		drawBatchesByMaterial.values.forEach { it.destroy() }
	}

	private fun fetchDrawBatch(stack: MemoryStack, material: Material): DrawBatch {
		// The layout and pipeline are built only once per material key, so Material equality
		// decides which surfaces share a batch.
		return drawBatchesByMaterial.computeIfAbsent(material) { createDrawBatch(stack, material) }
	}

	// Pads the list up to completeTo by repeating its last item
	private fun <T> complete(items: List<T>, completeTo: Int): List<T> {
		val completingItem = items.lastOrNull() ?: TODO("Implement a default item")
		val remaining = completeTo - items.size
		val completingItems = (0 until remaining).map { completingItem }
		return items + completingItems
	}

	private fun createDrawBatch(stack: MemoryStack, material: Material): DrawBatch {
		val pushConstantRanges = getPushConstantRanges(stack, material)
		val bindlessLayout = textureSet.layoutHandle
		// The image resources' set layout is the only descriptor set layout in the pipeline
		// layout.
		val buffer = stack.longs(bindlessLayout)
		val pipelineLayoutCreateInfo = pipelineLayoutCreateInfo(stack, pushConstantRanges, buffer)
		val pipelineLayout = device.createPipelineLayout(stack, pipelineLayoutCreateInfo)
		val pipeline = createPipeline(stack, material, pipelineLayout)
		return DrawBatch(pipeline, material, pipelineLayout)
	}

	companion object {
		const val PROPERTIES = 6 // Use bit mask to identify which changed?
	}

	private fun createPipeline(stack: MemoryStack, material: Material,
							   pipelineLayout: Long): Pipeline {
		// The cache and the shader stages are needed only while the pipeline is built, so both are
		// destroyed right after.
		val pipelineCache = device.createPipelineCache()
		val shaderStages = ShaderStages(stack, device, material.shader) // TODO send just shader
		val pipeline = device.createSingleGraphicsPipeline(pipelineCache,
				setupPipeline(stack, shaderStages, pipelineLayout, renderPass, vertexFormat.inputState)
		)
		pipelineCache.destroy()
		shaderStages.destroy()
		return pipeline
	}

	private fun getPushConstantRanges(stack: MemoryStack, material: Material): VkPushConstantRange.Buffer {
		// One range from offset 0 spans the material's parameter bytes and is visible to the
		// vertex and fragment stages.
		return VkPushConstantRange.malloc(1, stack)
				.offset(0)
				.size(material.parametersLayout.size)
				.stageFlags(VK_SHADER_STAGE_VERTEX_BIT or VK_SHADER_STAGE_FRAGMENT_BIT)
	}

	private fun pipelineLayoutCreateInfo(stack: MemoryStack, pushConstantsRanges: VkPushConstantRange.Buffer,
										 layouts: LongBuffer): VkPipelineLayoutCreateInfo {
		return VkPipelineLayoutCreateInfo.calloc(stack)
				.`sType$Default`()
				.pNext(NULL)
				.also {
					// The buffer built above holds one range, so this passes; a zero-length buffer
					// would leave push constant ranges unset.
					if (pushConstantsRanges.remaining() > 0) {
						it.pPushConstantRanges(pushConstantsRanges)
					}
					it.pSetLayouts(layouts)
				}
	}
}

/**
 * Runs allocator on the stack, then applier on its result, and returns that result.
 */
private inline fun <T> MemoryStack.alloc(allocator: MemoryStack.() -> T, applier: T.() -> Unit): T =
	allocator().also(applier)
