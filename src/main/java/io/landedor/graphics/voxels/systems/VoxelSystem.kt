/*
 * Mirrors the scene's voxel-related components into the VoxelGraphics service on each process
 * call. A pass walks the node tree depth-first, sends the first camera's matrix, registers voxel
 * instances that lack a valid graphics id, refreshes each instance's struct, and sends skybox and
 * render parameters only when their structs change. Registered instances live in presentInstances.
 * Each pass moves the ones it meets into a fresh map and unregisters whatever is left over. Camera
 * and instance matrices are both shifted by the camera position, so rendering happens relative to
 * the camera.
 */
package io.landedor.graphics.voxels.systems

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.translation

import io.landedor.core.contents.scene.Node
import io.landedor.core.contents.scene.Scene
import io.landedor.core.services.globalService
import io.landedor.core.services.Time
import io.landedor.core.systems.LandedorSystem
import io.landedor.graphics.components.Camera
import io.landedor.graphics.components.Transform
import io.landedor.graphics.voxels.VoxelGraphics
import io.landedor.graphics.voxels.components.RenderParameters
import io.landedor.graphics.voxels.components.RenderParametersStruct
import io.landedor.graphics.voxels.components.Skybox
import io.landedor.graphics.voxels.components.SkyboxStruct
import io.landedor.graphics.voxels.components.Voxel
import io.landedor.graphics.voxels.structs.VoxelInstanceId
import io.landedor.graphics.voxels.structs.VoxelInstanceStruct
import io.landedor.graphics.voxels.structs.VoxelModelId
import io.landedor.graphics.voxels.structs.VoxelPaletteId

import kotlin.sequences.Sequence
import kotlin.sequences.sequence

class VoxelSystem : LandedorSystem {
    private val scene = globalService<Scene>()
    private val graphics = globalService<VoxelGraphics>()
    private val time = globalService<Time>()

    /**
     * Maps each registered id to its component and the struct given to graphics;
     * updateInstanceStruct, updateInstance and unregister all expect the id to be present here.
     */
    private var presentInstances = mutableMapOf<VoxelInstanceId, Pair<Voxel, VoxelInstanceStruct>>()
    private var skybox = SkyboxStruct()
    private var renderParameters = RenderParametersStruct()

    override fun process() {
        val nextInstances = mutableMapOf<VoxelInstanceId, Pair<Voxel, VoxelInstanceStruct>>()

        // The first camera found in depth-first order wins. With no camera, instances are shifted
        // by zero and stay in world space.
        val cameraPosition = scene.root
            .forCameras()
            .firstOrNull()
            ?.let { updateCamera(it) }
            ?: Float3()

        // Disabled voxels are not carried into nextInstances, so the cleanup below unregisters
        // them. If such a voxel is enabled again while its id is not valid, it is registered
        // again.
        scene.root
            .forInstances()
            .filter { it.first.enabled }
            .forEach { updateInstance(it.first, it.second, cameraPosition, nextInstances) }

        // If no node has a skybox (or, below, render parameters), the last values sent to graphics
        // stay in effect.
        scene.root
            .forSkyboxes()
            .firstOrNull()
            ?.let { updateSkybox(it.first, it.second) }

        scene.root
            .forRenderParameters()
            .firstOrNull()
            ?.let { updateRenderParameters(it) }

        // Instances not seen during this pass are no longer in the scene
        presentInstances
            .keys
            .forEach { unregister(it) }

        // Replacing the map only after the cleanup lets unregister still find the leftover
        // entries.
        presentInstances = nextInstances
    }

    /**
     * A stopped system gives back what it registered, so that the next one registers it afresh.
     */
    override fun stop() {
        presentInstances
            .keys
            .forEach { unregister(it) }
        // Clearing must follow the loop because unregister reads each entry from the map.
        presentInstances.clear()
    }

    private fun updateCamera(cameraAndTransform: Pair<Camera, Transform>): Float3 {
        val (camera, transform) = cameraAndTransform

        // Removing the camera position puts the camera at the origin. For example, a camera at
        // (100, 0, 0) and an instance at (103, 0, 0) become a camera at 0 and an instance at (3,
        // 0, 0), provided the position matches each world matrix's translation.
        camera.update(translation(-transform.position) * transform.worldMatrix)

        graphics.set(camera.struct)

        return transform.position
    }

    private fun updateInstance(
        voxel: Voxel,
        transform: Transform,
        cameraPosition: Float3,
        nextInstances: MutableMap<VoxelInstanceId, Pair<Voxel, VoxelInstanceStruct>>
    ) {
        if (!voxel.graphicsId.isValid) {
            register(voxel)
        }

        updateInstanceStruct(voxel, transform, cameraPosition)

        // This must run after updateInstanceStruct, which reads the same entry from
        // presentInstances. The !! throws if this system never registered the id.
        nextInstances += voxel.graphicsId to
                presentInstances.remove(voxel.graphicsId)!!
    }

    private fun updateSkybox(skybox: Skybox, transform: Transform) {
        val newSkyboxStruct = skybox.getStruct(transform)

        // Struct equality gates the upload, so an unchanged skybox is not sent again every pass.
        if (this.skybox != newSkyboxStruct) {
            this.skybox = newSkyboxStruct
            graphics.set(this.skybox)
        }
    }

    private fun updateRenderParameters(renderParameters: RenderParameters) {
        // The struct is rebuilt from the time since start on every pass, and it is uploaded
        // whenever the result differs from the last one sent.
        val newStruct = renderParameters.getStruct(time.sinceStart)

        if (this.renderParameters != newStruct) {
            this.renderParameters = newStruct
            graphics.set(this.renderParameters)
        }
    }

    private fun updateInstanceStruct(
        instance: Voxel,
        transform: Transform,
        cameraPosition: Float3,
    ) {
        val struct = presentInstances[instance.graphicsId]!!.second

        with(struct) {
            model = prepareModel(instance)
            palette = preparePalette(instance)
            modelToWorld = translation(-cameraPosition) * transform.worldMatrix
            paletteOffset = instance.paletteOffset
            // Called after every field is assigned, so the struct sees a complete set of values.
            update()
        }
    }

    private fun prepareModel(instance: Voxel): VoxelModelId =
        instance.model.getOrNull()?.modelId ?: VoxelModelId.default

    private fun preparePalette(instance: Voxel): VoxelPaletteId {
        val palette = instance.palette.getOrNull()
        val model = instance.model.getOrNull()

        // Order of precedence: the voxel's own palette, then its model's palette, then the
        // default.
        return palette?.paletteId
            ?: model?.palette?.paletteId
            ?: VoxelPaletteId.default
    }

    private fun register(instance: Voxel) {
        val struct = VoxelInstanceStruct.create()
        val id = graphics.add(struct)
        instance.register(id)
        presentInstances[id] = instance to struct
    }

    private fun unregister(id: VoxelInstanceId) {
        graphics.remove(id)
        // The map entry is left in place; process swaps the map and stop clears it afterwards.
        presentInstances[id]!!.first.unregister()
    }

    /**
     * Yields a node before its children (pre-order). The sequence is lazy, so firstOrNull stops
     * the walk at the first match.
     */
    private fun Node.forInstances(): Sequence<Pair<Voxel, Transform>> =
        sequence {
            // Only the first Voxel and the first Transform on a node count; a node missing either
            // one is skipped, but its children are still visited.
            val instance = components.filterIsInstance<Voxel>().firstOrNull()
            val transform = components.filterIsInstance<Transform>().firstOrNull()

            if (instance != null && transform != null) {
                yield(instance to transform)
            }

            children.forEach {
                yieldAll(it.forInstances())
            }
        }

    private fun Node.forCameras(): Sequence<Pair<Camera, Transform>> =
        sequence {
            val camera = components.filterIsInstance<Camera>().firstOrNull()
            val transform = components.filterIsInstance<Transform>().firstOrNull()

            if (camera != null && transform != null) {
                yield(camera to transform)
            }

            children.forEach {
                yieldAll(it.forCameras())
            }
        }

    private fun Node.forSkyboxes(): Sequence<Pair<Skybox, Transform>> =
        sequence {
            val skybox = components.filterIsInstance<Skybox>().firstOrNull()
            val transform = components.filterIsInstance<Transform>().firstOrNull()

            if (skybox != null && transform != null) {
                yield(skybox to transform)
            }

            children.forEach {
                yieldAll(it.forSkyboxes())
            }
        }

    /**
     * Needs no Transform, unlike the other walks.
     */
    private fun Node.forRenderParameters(): Sequence<RenderParameters> =
        sequence {
            val renderParameters = components.filterIsInstance<RenderParameters>().firstOrNull()

            if (renderParameters != null) {
                yield(renderParameters)
            }

            children.forEach {
                yieldAll(it.forRenderParameters())
            }
        }
}
